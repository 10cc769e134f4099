/*
 * Fetches one page through the repository and stores it in a produced state. It then sets or
 * clears a shared failure message and caches successful pages in a map keyed by page number. load
 * needs the ProduceStateScope of the state it fills.
 */
package com.syneto.app.ui.quran

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.syneto.app.data.quran.Qcf4Page
import com.syneto.app.data.quran.Qcf4Repository

/** Loads one Mushaf page into a produced state, records a failure message and caches the loaded page. */
internal class ReaderScreenPageLoader(
    private val repo: Qcf4Repository,
    private val pageNumber: Int,
    private val failure: MutableState<String?>,
    private val pages: SnapshotStateMap<Int, Qcf4Page>,
) {
    suspend fun load(scope: ProduceStateScope<Qcf4Page?>) {
        // The suspending fetch may return null, and the lines below treat null as a failed load.
        scope.value = repo.ensurePage(pageNumber)
        failure.value = if (scope.value == null) {
            // On failure the repository's lastError is used, or a fixed fallback text when that is
            // null. On success the message resets to null, so a later good load clears an old
            // error.
            repo.lastError
                ?: "\u062a\u0639\u0630\u0651\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0635\u0641\u062d\u0629\u060c \u062c\u0631\u0651\u0628 \u062a\u0627\u0646\u064a"
        } else {
            null
        }
        val value = scope.value
        // Only non-null pages go into the map, so a failed load leaves any earlier cached entry
        // for this page in place.
        if (value != null) {
            pages[pageNumber] = value
        }
    }
}

/** The reader's page load: runs through ReaderScreenPageLoader and hands its message to setError. */
internal suspend fun ProduceStateScope<Qcf4Page?>.loadPage(
    repo: Qcf4Repository,
    pageNumber: Int,
    setError: (String?) -> Unit,
    pages: SnapshotStateMap<Int, Qcf4Page>,
) {
    val failure = mutableStateOf<String?>(null)
    ReaderScreenPageLoader(repo, pageNumber, failure, pages).load(this)
    setError(failure.value)
}
