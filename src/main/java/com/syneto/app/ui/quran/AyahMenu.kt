/*
 * Draws a floating action menu for a tapped ayah, with a small pointer pointing back to the tap
 * point. AyahMenuOverlay builds five labelled actions and works out where the menu goes from
 * target.anchor and the screen width. A full-screen tap catcher sits under the menu and calls
 * onDismiss. MenuPointer draws the triangle and MenuIcon draws each glyph. Both draw on a Canvas
 * with shapes scaled to their size, so no image resources are used.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Callers own all state; the overlay only reports taps, and flipping bookmarked changes the second
 * item's label and icon between outlined and filled.
 */
@Composable
fun AyahMenuOverlay(
    target: AyahMenuTarget, bookmarked: Boolean,
    onDismiss: () -> Unit, onTafsir: () -> Unit, onListen: () -> Unit,
    onBookmark: () -> Unit, onCopy: () -> Unit, onShare: () -> Unit,
) {
    val gold = Color(0xFFC79A34)
    val card = Color(0xFF10253C)
    val onDark = Color(0xFFF4EFE2)
    // The order of this list sets the left-to-right order of the buttons, and its size drives the
    // menu width below.
    val items = listOf(
        MenuAction("التفسير", IconKind.Tafsir, onTafsir),
        MenuAction(if (bookmarked) "إزالة الحفظ" else "حفظ", if (bookmarked) IconKind.BookmarkOn else IconKind.Bookmark, onBookmark),
        MenuAction("استماع", IconKind.Play, onListen),
        MenuAction("نسخ", IconKind.Copy, onCopy),
        MenuAction("مشاركة", IconKind.Share, onShare),
    )

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val screenWidth = constraints.maxWidth.toFloat()
        // Matches the Row's content exactly: 5 items × 64dp plus 5dp padding on each side gives
        // 330dp.
        val menuWidth = 64.dp * items.size + 10.dp
        val menuHeight = 82.dp
        val arrowGap = 9.dp
        val edgePadding = 8.dp
        val menuWidthPx = with(density) { menuWidth.toPx() }
        val menuHeightPx = with(density) { menuHeight.toPx() }
        val arrowGapPx = with(density) { arrowGap.toPx() }
        val edgePaddingPx = with(density) { edgePadding.toPx() }
        val idealLeft = target.anchor.x - menuWidthPx / 2f
        // Keeps the menu at least edgePadding from both screen edges. For example, on a 720px
        // screen with menuWidthPx 660 and edgePaddingPx 16, the bound is 44, so an anchor at x=100
        // (ideal left −230) clamps to 16. The coerceAtLeast keeps the upper bound from falling
        // below the lower one on screens narrower than the menu, where coerceIn would throw.
        val safeLeft = idealLeft.coerceIn(
            edgePaddingPx,
            (screenWidth - menuWidthPx - edgePaddingPx).coerceAtLeast(edgePaddingPx),
        )
        // Show the menu above the anchor when it fits, otherwise below it.
        val placeAbove = target.anchor.y - menuHeightPx - arrowGapPx - edgePaddingPx > 0f
        // With density 2, menuHeightPx is 164, the arrow gap is 18 and the padding is 16. An
        // anchor at y=300 gives 300−164−18−16=102, which is positive, so the menu goes above with
        // top=102. An anchor at y=150 goes below, at 150+32=182.
        val top = if (placeAbove) target.anchor.y - menuHeightPx - arrowGapPx - edgePaddingPx
        else target.anchor.y + edgePaddingPx * 2

        // Declared before the Column, so it lies beneath the menu. Taps on the menu items reach
        // the items, and taps anywhere else dismiss. Keying pointerInput on target.key restarts
        // the detector when the target changes.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(target.key) { detectTapGestures { onDismiss() } },
        )
        Column(
            // Absolute placement: safeLeft and the pointer's x count from the screen's left edge in
            // either layout direction.
            Modifier.align(AbsoluteAlignment.TopLeft).absoluteOffset {
                // The offset is in pixels and applied at placement, so safeLeft and top need no
                // conversion back to dp.
                IntOffset(
                    x = safeLeft.roundToInt(),
                    y = top.roundToInt(),
                )
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = AbsoluteAlignment.Left,
        ) {
            // Below the anchor, the pointer comes first in the Column so it sits above the card
            // and points up at the tap.
            if (!placeAbove) {
                // The x passed is the anchor's position relative to the menu's clamped left edge.
                // The pointer keeps aiming at the tap even when the menu has been shifted
                // sideways.
                MenuPointer(gold, card, target.anchor.x - safeLeft, pointUp = true)
            }
            Surface(
                Modifier.width(menuWidth), shape = RoundedCornerShape(16.dp), color = card,
                shadowElevation = 10.dp,
                border = BorderStroke(1.dp, gold),
            ) {
                Row(Modifier.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each cell is exactly 64dp wide, which the menuWidth sum depends on. The clip
                    // makes the click ripple rounded.
                    items.forEach { a ->
                        Column(
                            Modifier.width(64.dp).clip(RoundedCornerShape(12.dp))
                                .clickable { a.onClick() }.padding(vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            MenuIcon(a.icon, gold, Modifier.size(21.dp))
                            Text(a.label, color = onDark, fontSize = 11.sp)
                        }
                    }
                }
            }
            // Above the anchor, the pointer comes after the card and points down toward the tap.
            if (placeAbove) {
                MenuPointer(gold, card, target.anchor.x - safeLeft, pointUp = false)
            }
        }
    }
}

/**
 * Draws an 18×9dp triangle whose centre lands on x within the parent Column.
 */
@Composable
private fun MenuPointer(border: Color, fill: Color, x: Float, pointUp: Boolean) {
    val density = LocalDensity.current
    val width = 18.dp
    val height = 9.dp
    val widthPx = with(density) { width.toPx() }
    Canvas(
        modifier = Modifier
            .size(width, height)
            .absoluteOffset { IntOffset((x - widthPx / 2f).roundToInt(), 0) },
    ) {
        val p = Path()
        // Pointing up puts the tip at the top centre, and pointing down puts it at the bottom
        // centre.
        if (pointUp) {
            p.moveTo(size.width / 2, 0f); p.lineTo(size.width, size.height)
            p.lineTo(0f, size.height)
        } else {
            p.moveTo(0f, 0f); p.lineTo(size.width, 0f)
            p.lineTo(size.width / 2, size.height)
        }
        p.close()
        // The fill is drawn first so the border stroke stays visible on top of it.
        drawPath(p, fill)
        drawPath(p, border, style = Stroke(width = 1.6f))
    }
}

/**
 * Each shape is given in fractions of the canvas width and height, so the same icon scales with
 * whatever size the caller gives.
 */
@Composable
private fun MenuIcon(kind: IconKind, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val stroke = Stroke(width = 1.9.dp.toPx())
        when (kind) {
            // Two mirrored pages leave a gap between 0.48 and 0.52 of the width, like an open
            // book's spine.
            IconKind.Tafsir -> {
                val left = Path().apply {
                    moveTo(w * 0.10f, h * 0.20f); lineTo(w * 0.48f, h * 0.28f)
                    lineTo(w * 0.48f, h * 0.86f); lineTo(w * 0.10f, h * 0.78f); close()
                }
                val right = Path().apply {
                    moveTo(w * 0.90f, h * 0.20f); lineTo(w * 0.52f, h * 0.28f)
                    lineTo(w * 0.52f, h * 0.86f); lineTo(w * 0.90f, h * 0.78f); close()
                }
                drawPath(left, color, style = stroke); drawPath(right, color, style = stroke)
            }
            IconKind.Bookmark, IconKind.BookmarkOn -> {
                val p = Path().apply {
                    moveTo(w * 0.24f, h * 0.12f); lineTo(w * 0.76f, h * 0.12f)
                    lineTo(w * 0.76f, h * 0.90f); lineTo(w * 0.50f, h * 0.68f)
                    lineTo(w * 0.24f, h * 0.90f); close()
                }
                // The same outline serves both states: filled for BookmarkOn and stroked only for
                // Bookmark.
                if (kind == IconKind.BookmarkOn) drawPath(p, color)
                else drawPath(p, color, style = stroke)
            }
            IconKind.Play -> {
                val p = Path().apply {
                    moveTo(w * 0.28f, h * 0.16f); lineTo(w * 0.84f, h * 0.50f)
                    lineTo(w * 0.28f, h * 0.84f); close()
                }
                drawPath(p, color, style = stroke)
            }
            IconKind.Copy -> {
                // Two rounded rectangles of nearly equal size, offset up-right and down-left, so
                // they overlap.
                drawRoundRect(color, Offset(w * 0.32f, h * 0.12f), Size(w * 0.56f, h * 0.62f),
                    CornerRadius(w * 0.10f), style = stroke)
                drawRoundRect(color, Offset(w * 0.12f, h * 0.30f), Size(w * 0.56f, h * 0.60f),
                    CornerRadius(w * 0.10f), style = stroke)
            }
            IconKind.Share -> {
                val t = Offset(w * 0.70f, h * 0.20f); val m = Offset(w * 0.24f, h * 0.50f)
                val b = Offset(w * 0.70f, h * 0.80f)
                // Both lines run from the middle node m to the top and bottom nodes. The circles
                // are drawn afterwards, over the line ends.
                drawLine(color, m, t, strokeWidth = 1.6.dp.toPx())
                drawLine(color, m, b, strokeWidth = 1.6.dp.toPx())
                listOf(t, m, b).forEach { drawCircle(color, radius = w * 0.11f, center = it, style = stroke) }
            }
        }
    }
}
