/*
 * The app's Material theme: a dark navy scheme with gold accents and light ink text, the palette
 * the screens already draw with.
 */
package com.syneto.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Navy = Color(0xFF0B1E33)
private val NavyCard = Color(0xFF10253C)
private val Gold = Color(0xFFC79A34)
private val Ink = Color(0xFFF4EFE2)

@Composable
fun RafiqTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            onPrimary = Navy,
            secondary = Gold,
            background = Navy,
            onBackground = Ink,
            surface = NavyCard,
            onSurface = Ink,
            surfaceVariant = NavyCard,
            surfaceContainer = NavyCard,
            surfaceContainerHighest = NavyCard,
            onSurfaceVariant = Ink,
        ),
        content = content,
    )
}
