/*
 * Shows a dimmed full-screen overlay with a centred panel listing surahs 1 to 114. Each surah is
 * paired with its start page from starts, and the list is narrowed by a search query kept in local
 * state. Tapping a row passes that surah's page, not its number, to onJump. Tapping the
 * surrounding area or the close label calls onDismiss. The row whose surah equals currentSurah is
 * drawn in gold. Because the query lives in remember, it starts empty each time the overlay enters
 * composition.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.syneto.app.data.quran.surahName

/**
 * دليل فهرس السور — مودال مركزي للبحث عن سورة والانتقال لأول صفحة فيها.
 *
 * يُستدعى onJump عند اختيار سورة، و onDismiss عند الضغط خارج الصندوق أو على زر الإغلاق.
 */
@Composable
fun SurahIndexOverlay(
    starts: Map<Int, Int>,
    currentSurah: Int,
    onJump: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Fixed palette local to this composable: gold marks the border, the close label and the
    // current surah, and muted colours secondary text and the cursor.
    val gold = Color(0xFFC79A34)
    val surfaceColor = Color(0xFF10253C)
    val ink = Color(0xFFF4EFE2)
    val muted = Color(0xFFB9C4D2)

    // Each edit recomposes the overlay, and because query is a key of the filter below, the shown
    // list is recomputed.
    var query by remember { mutableStateOf("") }

    // قائمة السور (1..114) مع صفحة البداية لكل منها.
    val allSurahs = remember(starts) {
        (1..114).map { it to (starts[it] ?: 1) }
    }
    // يُفلتر حسب اسم السورة أو رقمها (أرقام عربية أو لاتينية).
    val shown = remember(query, allSurahs) {
        // Trimming makes a blank query such as "  " count as empty, so all 114 surahs stay listed.
        val q = query.trim()
        if (q.isEmpty()) allSurahs else {
            // The name and the arabicDigits form are matched as substrings, but the Latin number
            // must equal the query exactly. So typing 1 matches surah 1 by number but not 10 to
            // 19, unless their name or arabicDigits form contains it.
            allSurahs.filter { (surah, _) ->
                surahName(surah).contains(q) || arabicDigits(surah).contains(q) || surah.toString() == q
            }
        }
    }

    // Children stack in declaration order: the scrim background, then the full-size tap catcher,
    // then the panel drawn above it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f)),
    ) {
        // إغلاق عند الضغط في الفراغ المحيط.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
        )
        // The panel has a fixed height, so the list below must take the leftover space rather than
        // size to its content.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.92f)
                .height(560.dp),
            shape = RoundedCornerShape(22.dp),
            color = surfaceColor,
            border = BorderStroke(1.dp, gold),
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "فهرس السور",
                        style = MaterialTheme.typography.titleMedium,
                        color = ink,
                        modifier = Modifier.weight(1f),
                    )
                    // Because clickable comes before padding, the 6dp padding lies inside the
                    // touch area and enlarges the tap target.
                    Text(
                        "إغلاق",
                        style = MaterialTheme.typography.labelMedium,
                        color = gold,
                        modifier = Modifier
                            .clickable { onDismiss() }
                            .padding(6.dp),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF18324E),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // حقل البحث.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = ink),
                        cursorBrush = SolidColor(muted),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // weight(1f) gives the list only the height left after the header, search field
                // and spacers, so long results scroll inside the panel.
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keys are surah numbers, which are unique because allSurahs holds each number
                    // once. This keeps row identity stable as filtering adds and removes rows.
                    val row = SurahIndexItemContent(shown, currentSurah, onJump, gold, ink, muted)
                    items(shown.size, key = { shown[it].first }) { index -> row(this, index) }
                }
            }
        }
    }
}
