/*
 * What the ayah menu works on and shows: the tapped ayah with its tap point, and the menu's
 * actions with the glyph each one draws.
 */
package com.syneto.app.ui.quran

import androidx.compose.ui.geometry.Offset

/** The tapped ayah: its "surah:ayah" key, its text, the tap point in the window and its label. */
data class AyahMenuTarget(val key: String, val text: String, val anchor: Offset, val label: String)

internal data class MenuAction(val label: String, val icon: IconKind, val onClick: () -> Unit)

internal enum class IconKind { Tafsir, Bookmark, BookmarkOn, Play, Copy, Share }
