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
internal class ReaderScreenLambda9(
    private val map: SnapshotStateMap<*, *>,
    private val index: Int,
    private val context: Context,
    private val store: com.syneto.app.data.SettingsStore,
    private val target: AyahMenuTarget,
    private val state: MutableState<*>,
) : () -> Unit {
    /**
     * Every call runs the helper again with the same captured references. Anything the helper
     * changes through map or state is therefore seen by the next call.
     */
    override fun invoke() = listenFromAyah(map, index, context, store, target, state)
}

/**
 * Plays from the tapped ayah to the end of the page held in pageData under page, with the reciter
 * saved at the moment of the tap, then closes the menu.
 */
internal fun listenFromAyah(
    pageData: SnapshotStateMap<*, *>,
    page: Int,
    context: Context,
    settings: SettingsStore,
    target: AyahMenuTarget,
    menu: MutableState<*>,
) {
    (pageData[page] as? Qcf4Page)?.let { pg ->
        val all = pg.ayahs()
        // The queue starts at the tapped ayah and runs to the end of the current
        // page's ayah list. Tapping the third ayah of a seven-ayah page queues
        // ayahs three through seven.
        val startIdx = all.indexOfFirst { it.key == target.key }
        // Nothing plays if the key is not found or the page is not yet in
        // pageData. The reciter is read from settings at the moment of the tap.
        if (startIdx >= 0) AyahAudio.play(context, all.drop(startIdx), settings.load().reciter)
    }
    @Suppress("UNCHECKED_CAST")
    (menu as MutableState<AyahMenuTarget?>).value = null
}
