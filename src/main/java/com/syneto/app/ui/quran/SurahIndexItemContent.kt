/*
 * Renders one row of a surah index inside a lazy list, as an object that the list calls with its
 * item scope and an index. Each entry in items pairs a surah number with a page number. The row
 * shows the surah number in a circle, the surah's name and its page, and tapping it passes that
 * page to onJump. The row whose surah equals currentSurah gets a translucent gold background and
 * gold name text.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.syneto.app.data.quran.surahName

internal class SurahIndexItemContent(
    private val items: List<Pair<Int, Int>>,
    private val currentSurah: Int,
    private val onJump: (Int) -> Unit,
    private val gold: Color,
    private val ink: Color,
    private val muted: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The first value of the pair is read as the surah and the second as the page; an index
        // outside items makes this lookup throw.
        val (surah, page) = items[index]
        val isCurrent = surah == currentSurah
        // Keyed on onJump and page, this keeps the same click lambda across recompositions until
        // either value changes.
        val onClickAction = remember(onJump, page) { { onJump(page) } }
        val bg = if (isCurrent) gold.copy(alpha = 0.16f) else Color.Transparent
        val fg = if (isCurrent) gold else ink
        // Padding comes after clickable and background, so the whole padded row is tappable and
        // tinted.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClickAction)
                .background(bg, RoundedCornerShape(10.dp))
                .padding(horizontal = 8.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(Color(0xFF1B3A5C), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The number stays in ink even on the current row; only the name switches to fg.
                Text(
                    arabicDigits(surah),
                    color = ink,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Weight 1 gives the name all leftover width, which pushes the page label to the row's
            // end.
            Text(
                "سورة ${surahName(surah)}",
                modifier = Modifier.weight(1f),
                color = fg,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "ص ${arabicDigits(page)}",
                color = muted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
