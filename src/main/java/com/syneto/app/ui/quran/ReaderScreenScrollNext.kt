/*
 * Moves the pager forward one page without animation and stops at index 603.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceAtMost

/** Scrolls the pager one page forward, not past the last page. */
internal class ReaderScreenScrollNext(
    private val pagerState: PagerState,
) {
    suspend fun scroll() {
        // From index 10 this goes to 11. At index 603 the target stays 603, the same upper bound
        // that ReaderScreenScrollToPage uses.
        pagerState.scrollToPage((pagerState.currentPage + 1).coerceAtMost(603))
    }
}
