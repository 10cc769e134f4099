/*
 * Wraps six captured reader values in a callback that takes no arguments. Calling it passes them,
 * in constructor order, to listenFromAyah, the reader's listen action.
 */
package com.syneto.app.ui.quran

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.audio.AyahAudio
import com.syneto.app.data.quran.Qcf4Page
import com.syneto.app.data.quran.ayahs

/** Callback that passes its captured reader state to ReaderScreen's listen action. */
internal class ListenFromAyahAction(
    private val pageData: SnapshotStateMap<Int, Qcf4Page>,
    private val page: Int,
    private val context: Context,
    private val settings: SettingsStore,
    private val target: AyahMenuTarget,
    private val menu: MutableState<AyahMenuTarget?>,
) : () -> Unit {
    /**
     * Every call runs the helper again with the same captured references. Anything the helper
     * changes through pageData or menu is therefore seen by the next call.
     */
    override fun invoke() = listenFromAyah(pageData, page, context, settings, target, menu)
}

/**
 * Plays from the tapped ayah to the end of the page held in pageData under page, with the reciter
 * saved at the moment of the tap, then closes the menu.
 */
internal fun listenFromAyah(
    pageData: SnapshotStateMap<Int, Qcf4Page>,
    page: Int,
    context: Context,
    settings: SettingsStore,
    target: AyahMenuTarget,
    menu: MutableState<AyahMenuTarget?>,
) {
    pageData[page]?.let { pg ->
        val all = pg.ayahs()
        // The queue starts at the tapped ayah and runs to the end of the current
        // page's ayah list. Tapping the third ayah of a seven-ayah page queues
        // ayahs three through seven.
        val startIdx = all.indexOfFirst { it.key == target.key }
        // Nothing plays if the key is not found or the page is not yet in
        // pageData. The reciter is read from settings at the moment of the tap.
        if (startIdx >= 0) AyahAudio.play(context, all.drop(startIdx), settings.load().reciter)
    }
    menu.value = null
}
