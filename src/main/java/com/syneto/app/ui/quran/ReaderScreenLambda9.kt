/*
 * Wraps six captured reader values in a callback that takes no arguments. Calling it passes them,
 * in constructor order, to one generated helper function.
 */
package com.syneto.app.ui.quran

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syneto.app.data.SettingsStore

/** Callback that passes its captured reader state to a lambda generated for ReaderScreen. */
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
    override fun invoke() = `$r8$lambda$JJUJR11sO4_uBQ7TQLpr0U7KRfs`(map, index, context, store, target, state)
}
