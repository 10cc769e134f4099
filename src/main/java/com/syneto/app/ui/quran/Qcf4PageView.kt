/*
 * Draws one mushaf page as a framed sheet: a header row of two labels around a small ornament, the
 * page's non-empty lines stacked in equal-height rows, and a page-number badge at the bottom.
 * Fonts are resolved once per page through `fontFile`. Words whose font resolved are drawn as
 * glyph strings in that font, and the others fall back to plain text. Each row keeps the character
 * ranges of its words, so a tap is mapped through the text layout to an ayah key and reported with
 * that ayah's text and a window position. `MashrabiyaFrame` and `Ornament` only draw decoration on
 * a Canvas.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syneto.app.data.quran.Qcf4Page
import com.syneto.app.data.quran.ayahs
import java.io.File

/** Converts the decimal digits of [value] to Arabic-Indic digits. */
fun arabicDigits(value: Int): String =
    value.toString().map { if (it in '0'..'9') it + 1584 else it }.joinToString("")

/**
 * `onAyahTap` receives the tapped word's ayah key, the joined text of that ayah (empty if unknown)
 * and the tap point in window coordinates. Words whose `ayahKey` equals `highlightAyahKey` get a
 * translucent background span.
 */
@Composable
fun Qcf4PageView(
    page: Qcf4Page, fontFile: (String) -> File?, flag: Boolean, rightLabel: String = "", leftLabel: String = "",
    onAyahTap: ((String, String, Offset) -> Unit)? = null, highlightAyahKey: String? = null, modifier: Modifier = Modifier
) {
    // ألوان المصحف الكلاسيكي
    val paper = Color(0xFFFFFDF6)
    val mainInk = Color(0xFF1B3A5C)
    val ink = Color(0xFF1B4F8A)
    val ornament = Color(0xFFC79A34)

    val textMeasurer = rememberTextMeasurer()
    val highlightColor = Color(0x33C79A34)

    val density = LocalDensity.current
    // Keyed only on `page.number`, so `fontFile` is queried once per page. Names are deduplicated
    // so each file is loaded once, and a name whose file is null is dropped, so the map can be
    // smaller than the name list.
    val fontFamilies = remember(page.number) {
        val names = (page.lines.flatMap { it.words }.map { it.font } + page.fontName).distinct()
        names.mapNotNull { name -> fontFile(name)?.let { name to FontFamily(Font(it)) } }.toMap()
    }
    // Falls back from the page's own font to any loaded font and then to the platform default, so
    // a page with no loadable fonts still renders.
    val primaryFamily = fontFamilies[page.fontName] ?: fontFamilies.values.firstOrNull() ?: FontFamily.Default

    val linesByNumber = page.lines.associateBy { it.number }
    // `associate` keeps the last entry when a key repeats. Lookups for a key that is absent yield
    // an empty string at tap time.
    val ayahTexts = remember(page.number) { page.ayahs().associate { it.key to it.text } }

    // The frame is drawn first and fills the box. The column's 18dp horizontal inset keeps content
    // clear of the inner rule, which sits at 11dp plus its stroke.
    Box(modifier.fillMaxSize().background(paper)) {
        MashrabiyaFrame(ink, ornament, Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 12.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // `TextAlign.Right` and `TextAlign.Left` are absolute, so the labels hug the
                // physical edges whatever the layout direction. The two `weight(1f)` texts split
                // the leftover width equally, which keeps the 44dp ornament centred.
                Text(
                    rightLabel,
                    modifier = Modifier.weight(1f),
                    color = mainInk,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Right
                )
                Ornament(ornament, Modifier.size(44.dp, 12.dp))
                Text(
                    leftLabel,
                    modifier = Modifier.weight(1f),
                    color = mainInk,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Left
                )
            }
            // Supplies `maxHeight` and `maxWidth`, which size each row and its font.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).padding(top = 4.dp, bottom = 4.dp)) {
                val rows = remember(page.number) {
                    page.lines.filter { it.words.isNotEmpty() }.sortedBy { it.number }
                }
                // For example, 600dp split over 15 rows gives 40dp per row. An empty page divides
                // by 1 instead of 0. The 12dp floor means that with very many rows the total can
                // exceed `maxHeight`.
                val rowHeight = (maxHeight / rows.size.coerceAtLeast(1)).coerceAtLeast(12.dp)
                // the QCF glyph font scales with the row height
                val fontSp = (rowHeight.value / 1.55f).coerceIn(8f, 64f)
                Column(Modifier.fillMaxWidth().fillMaxHeight()) {
                    rows.forEach { line ->
                        // per-word fonts, highlight spans and word ranges for tap lookup
                        val (styledText, wordRanges) = remember(line.number, page.number, fontFamilies.size, highlightAyahKey) {
                            val ranges = ArrayList<Triple<Int, Int, String>>()
                            val text = buildAnnotatedString {
                                line.words.forEach { word ->
                                    val family = fontFamilies[word.font]
                                    val start = length
                                    // Words are appended with no separator, so consecutive word
                                    // ranges are contiguous and together cover the whole string.
                                    append(if (family != null) word.glyph else word.text)
                                    if (family != null) addStyle(SpanStyle(fontFamily = family), start, length)
                                    if (highlightAyahKey != null && word.ayahKey == highlightAyahKey)
                                        addStyle(SpanStyle(background = highlightColor), start, length)
                                    // Each triple is the half-open range [start, end) of one word
                                    // plus its ayah key, which is used to resolve taps.
                                    ranges.add(Triple(start, length, word.ayahKey))
                                }
                            }
                            text to ranges
                        }
                        // Holds the latest layout from `onTextLayout`. Until the first layout
                        // arrives, taps are ignored.
                        val layout = remember(line.number, page.number) { mutableStateOf<TextLayoutResult?>(null) }
                        val rowOrigin = remember(line.number, page.number) { mutableStateOf(Offset.Zero) }
                        // keep the line inside its own row box even if the font is slightly wider
                        val lineFont = remember(styledText, fontSp, this@BoxWithConstraints.maxWidth) {
                            if (styledText.isEmpty()) fontSp else {
                                val measured = textMeasurer.measure(
                                    styledText,
                                    TextStyle(fontSize = 26.sp, fontFamily = primaryFamily),
                                    softWrap = false,
                                    maxLines = 1
                                )
                                // The layout is measured in pixels and converted to dp so it can
                                // be compared with the dp-based target width.
                                val naturalW = with(density) { measured.size.width.toDp().value }
                                val target = (this@BoxWithConstraints.maxWidth - 8.dp).value
                                // A zero-width measurement would divide by zero, so the
                                // row-derived size is used instead.
                                if (naturalW <= 0f) fontSp else (target * 26f / naturalW).coerceAtMost(fontSp)
                            }
                        }
                        // Each row has a fixed height and centres its single line vertically.
                        Box(Modifier.fillMaxWidth().height(rowHeight), contentAlignment = Alignment.Center) {
                            Text(
                                text = styledText,
                                onTextLayout = { layout.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onGloballyPositioned { rowOrigin.value = it.positionInWindow() }
                                    .pointerInput(line.number, wordRanges, onAyahTap) {
                                        detectTapGestures { pos ->
                                            val result = layout.value ?: return@detectTapGestures
                                            // The returned character offset can equal the text
                                            // length past the last glyph. That offset falls
                                            // outside every half-open range and is ignored.
                                            val index = result.getOffsetForPosition(pos)
                                            val hit = wordRanges.firstOrNull { index >= it.first && index < it.second }
                                                ?: return@detectTapGestures
                                            // `pos` is local to the Text, so adding the row's
                                            // window position yields window coordinates.
                                            onAyahTap?.invoke(hit.third, ayahTexts[hit.third].orEmpty(), rowOrigin.value + pos)
                                        }
                                    },
                                // fixed QCF glyph font, pre-measured so the line fits the content width
                                style = TextStyle(
                                    color = mainInk,
                                    fontFamily = primaryFamily,
                                    fontSize = lineFont.sp,
                                    lineHeight = (lineFont * 1.32f).sp,
                                    textAlign = TextAlign.Center
                                ),
                                softWrap = false,
                                maxLines = 1,
                                overflow = TextOverflow.Clip
                            )
                        }
                    }
                }
            }
            // page number badge below the lines
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                // A percentage shape of 50 gives fully rounded ends to the 62×24dp pill.
                Box(
                    Modifier.size(62.dp, 24.dp).background(Color(0xFFF3EAD3), RoundedCornerShape(50))
                        .border(1.dp, ornament, RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center
                ) { Text(arabicDigits(page.number), color = mainInk, style = MaterialTheme.typography.labelMedium) }
            }
        }
    }
}

/** Mushrabiya border: two thin rules + a tiled diamond band. */
@Composable
private fun MashrabiyaFrame(ink: Color, ornament: Color, modifier: Modifier = Modifier) {
    // Rules are placed at fixed insets from the canvas edges: the ornament rule at 4dp and the ink
    // rule at 11dp. Diamonds run along the band between them, and rosettes sit at the corners.
    Canvas(modifier) {
        val outer = 4.dp.toPx()
        val band = 11.dp.toPx()
        val stroke = 1.4f.dp.toPx()
        // outer rule
        drawRect(ornament, Offset(outer, outer), Size(size.width - 2 * outer, stroke))
        drawRect(ornament, Offset(outer, size.height - outer - stroke), Size(size.width - 2 * outer, stroke))
        drawRect(ornament, Offset(outer, outer), Size(stroke, size.height - 2 * outer))
        drawRect(ornament, Offset(size.width - outer - stroke, outer), Size(stroke, size.height - 2 * outer))
        // inner rule
        drawRect(ink, Offset(band, band), Size(size.width - 2 * band, stroke))
        drawRect(ink, Offset(band, size.height - band - stroke), Size(size.width - 2 * band, stroke))
        drawRect(ink, Offset(band, band), Size(stroke, size.height - 2 * band))
        drawRect(ink, Offset(size.width - band - stroke, band), Size(stroke, size.height - 2 * band))
        // diamond band between the rules
        val tile = 26.dp.toPx()
        val d = 2.6f.dp.toPx()
        // This is the band's centre line, (4 + 11) / 2 = 7.5dp from each edge.
        val mid = (outer + band) / 2f
        // The first diamond sits at 11 + 13 = 24dp, and later ones follow every 26dp while still
        // inside the inner rule.
        var x = band + tile / 2
        // Draws a rhombus outline with half-diagonal `d`. The 1.6 stroke width is in pixels, not
        // dp.
        fun diamond(cx: Float, cy: Float) {
            val p = Path().apply {
                moveTo(cx, cy - d); lineTo(cx + d, cy); lineTo(cx, cy + d); lineTo(cx - d, cy); close()
            }
            drawPath(p, ornament, style = Stroke(1.6f))
        }
        while (x < size.width - band) {
            diamond(x, mid); diamond(x, size.height - mid); x += tile
        }
        var y = band + tile / 2
        while (y < size.height - band) {
            diamond(mid, y); diamond(size.width - mid, y); y += tile
        }
        // corner rosettes
        val cr = band + 6.dp.toPx()
        for ((cx, cy) in listOf(cr to cr, size.width - cr to cr, cr to size.height - cr, size.width - cr to size.height - cr)) {
            drawCircle(ornament, radius = 6.dp.toPx(), center = Offset(cx, cy), style = Stroke(1.6f))
            drawCircle(ornament, radius = 2.2f.dp.toPx(), center = Offset(cx, cy))
        }
    }
}

/** Decorative rule with a central medallion. */
@Composable
private fun Ornament(color: Color, modifier: Modifier = Modifier) {
    // A 1.4px horizontal line runs through the vertical centre. At the 12dp height used in the
    // header, the ring radius is 5dp and the filled dot radius is 2.4dp.
    Canvas(modifier) {
        val cy = size.height / 2
        drawRect(color, Offset(0f, cy - 0.7f), Size(size.width, 1.4f))
        val cx = size.width / 2
        // central medallion
        drawCircle(color, radius = size.height / 2.4f, center = Offset(cx, cy), style = Stroke(1.4f))
        drawCircle(color, radius = size.height / 5f, center = Offset(cx, cy))
    }
}
