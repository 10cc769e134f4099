/*
 * Jumps the pager to a 1-based page number without animation, after turning it into a clamped
 * 0-based index.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.pager.PagerState
import kotlin.ranges.coerceIn

/** Scrolls the pager to a 1-based page number, clamped to the valid page indices. */
internal class ReaderScreenScrollToPage(private val pagerState: PagerState, private val page: Int) {
    suspend fun scroll() {
        // For example, page 1 gives index 0, page 0 or below gives 0, and page 700 gives 603.
        pagerState.scrollToPage((page - 1).coerceIn(0, 603))
    }
}
