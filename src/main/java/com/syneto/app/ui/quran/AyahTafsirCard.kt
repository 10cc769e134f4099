/*
 * Shows one ayah's tafsir or translation in a modal overlay card with two tabs. A full-screen
 * dimmed layer catches taps outside the card and calls onDismiss, so the caller owns visibility.
 * The centered card holds a header with the label and a close link, a row of TabButton chips that
 * write the local tab state, and a fixed-height scroll area showing the selected text. The tab
 * state lives only in this composable and resets when it leaves composition.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AyahTafsirCard(
    label: String,
    tafsir: String,
    translation: String,
    onDismiss: () -> Unit
) {
    // TabButton repeats the same gold literal on its own, so a palette change has to be made in
    // both places.
    val gold = Color(0xFFC79A34); val ink = Color(0xFFF4EFE2); val muted = Color(0xFFB9C4D2)
    // The body and caption checks below compare only against 0, so any other value shows the
    // translation.
    var tab by remember { mutableStateOf(0) } // 0 تفسير - 1 ترجمة
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.65f))) {
        // Tapping the dimmed backdrop dismisses the card
        Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) })
        // This is composed after the tap-catching layer, so it is drawn above it. A width of 0.92
        // leaves a strip of backdrop on each side for dismissal taps.
        Surface(Modifier.align(Alignment.Center).fillMaxWidth(0.92f), RoundedCornerShape(22.dp), Color(0xFF10253C), border = BorderStroke(1.dp, gold)) {
            Column(Modifier.padding(18.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = gold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Text("إغلاق", color = muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { onDismiss() }.padding(4.dp))
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip only sets tab. Recomposition then switches the body text, the
                    // caption and both chips' highlight together.
                    TabButton("التفسير", tab==0) { tab=0 }
                    TabButton("الترجمة", tab==1) { tab=1 }
                }
                Spacer(Modifier.height(12.dp))
                // The fixed 320dp height makes long text scroll inside the card instead of growing
                // it. The scroll state stays at the same call site for both tabs, so switching
                // tabs does not reset the offset.
                Column(Modifier.height(320.dp).verticalScroll(rememberScrollState())) {
                    // Empty or whitespace-only text shows a "not available" message instead of an
                    // empty area.
                    if (tab == 0) Text(if (tafsir.isBlank()) "التفسير غير متاح لهذه الآية" else tafsir, color = ink, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth())
                    else Text(if (translation.isBlank()) "الترجمة غير متاحة لهذه الآية" else translation, color = ink, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Start, modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(8.dp))
                // The caption names the source of the text shown, chosen by the same tab check as
                // the body.
                Text(if (tab==0) "المختصر في التفسير" else "Sahih International", color = muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * A stateless chip. The caller's selected flag drives the tinted fill, the gold border and the
 * bold text, and clicks are only forwarded, so selection lives with the caller.
 */
@Composable
private fun TabButton(text: String, selected: Boolean, onClick: () -> Unit) {
    val gold = Color(0xFFC79A34)
    Surface(Modifier.clickable { onClick() }, shape = RoundedCornerShape(20.dp), color = if (selected) gold.copy(alpha=.18f) else Color(0xFF18324E), border = BorderStroke(1.dp, if (selected) gold else Color(0xFF2B4A6B))) {
        Text(text, Modifier.padding(horizontal=18.dp, vertical=8.dp), color = if (selected) gold else Color(0xFFF4EFE2), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.labelLarge)
    }
}
