/*
 * Moves the pager back one page without animation and stops at index 0.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtLeast

/** Scrolls the pager one page back, not below the first page. */
internal class ReaderScreenScrollPrevious(
    private val pagerState: PagerState,
) {
    suspend fun scroll() {
        // From index 5 this goes to 4. At index 0 the target clamps to 0, so the pager stays where
        // it is.
        pagerState.scrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
    }
}
