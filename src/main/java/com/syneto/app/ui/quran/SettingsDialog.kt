/*
 * Shows a full-screen dimmed overlay with a bordered card in the middle, whose rows pick a reciter
 * ID stored in a V2Settings value. ReaderSettingsDialog keeps the working settings in Compose
 * state and passes them to each ReciterRow as a selected flag. A row tap makes a copy with the new
 * reciter string, puts it back into state and then persists it through SettingsStore. ReciterRow
 * holds no state: it draws a bullet and a label and passes taps on. Closing is left to the caller
 * through onDismiss.
 */
package com.syneto.app.ui.quran

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.syneto.app.data.SettingsStore
import com.syneto.app.data.V2Settings
import com.syneto.app.data.audio.AyahAudio

/**
 * A modal dialog for choosing the reciter used for verse audio. The
 * choice is saved to [SettingsStore] as soon as it is made.
 */
@Composable
fun ReaderSettingsDialog(
  initialSettings: V2Settings? = null,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // remember keeps one SettingsStore across recompositions; it has no key, so a later change of
  // context does not replace it.
  val store = remember { SettingsStore(context) }
  // A non-null initialSettings wins, and store.load() runs only when it is null, on the first
  // composition. Later changes to initialSettings are ignored while the dialog stays composed.
  var settings by remember { mutableStateOf(initialSettings ?: store.load()) }

  // These colors are local, and ReciterRow and its bullet repeat the gold, ink and card values, so
  // a palette change must be made in both places.
  val ink = Color(0xFFF4EFE2)
  val gold = Color(0xFFC79A34)
  val card = Color(0xFF10253C)
  val muted = Color(0xFFB9C4D2)

  // The scrim fills the screen at 65% black and has no click handler, so tapping outside the card
  // never calls onDismiss.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.65f)),
    contentAlignment = Alignment.Center,
  ) {
    Surface(
      modifier = Modifier.fillMaxWidth(0.9f),
      shape = RoundedCornerShape(22.dp),
      color = card,
      border = BorderStroke(1.dp, gold),
    ) {
      Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Dialog title with dismiss affordance.
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a",
            color = ink,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
          )
          // Only this text calls onDismiss; padding comes after clickable, so the 6 dp inset is
          // part of the tap area.
          Text(
            "\u0625\u063a\u0644\u0627\u0642",
            color = gold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.clickable(onClick = onDismiss).padding(6.dp),
          )
        }

        Spacer(Modifier.height(12.dp))

        // Reciter picker.
        Text("\u0627\u0644\u0642\u0627\u0631\u0626 \u0641\u064a \u0627\u0644\u0627\u0633\u062a\u0645\u0627\u0639 \u0644\u0644\u0622\u064a\u0627\u062a", color = muted, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // Needs an exact string match, so a stored reciter other than the two IDs here leaves both
        // rows unselected.
        // State is replaced before the save, so the UI and the store get the same copy. Tapping
        // the reciter that is already selected still writes to the store.
        ReciterRow(
          label = "\u0627\u0644\u062d\u0635\u0631\u064a \u0645\u0631\u062a\u0644",
          selected = settings.reciter == AyahAudio.HUSARY,
          onClick = {
            settings = settings.copy(reciter = AyahAudio.HUSARY)
            store.save(settings)
          },
        )
        Spacer(Modifier.height(6.dp))
        ReciterRow(
          label = "\u0645\u0634\u0627\u0631\u064a \u0627\u0644\u0639\u0641\u0627\u0633\u064a",
          selected = settings.reciter == AyahAudio.ALAFASY,
          onClick = {
            settings = settings.copy(reciter = AyahAudio.ALAFASY)
            store.save(settings)
          },
        )
      }
    }
  }
}

/**
 * Draws one full-width selectable row. Its selected flag comes from the caller, so the row never
 * changes on its own until the caller recomposes it.
 */
@Composable
private fun ReciterRow(label: String, selected: Boolean, onClick: () -> Unit) {
  val gold = Color(0xFFC79A34)
  val ink = Color(0xFFF4EFE2)
  // clickable sits before the vertical padding, so the 8 dp above and below the content also take
  // taps.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Simple radio bullet.
    Box(
      modifier = Modifier
        .size(18.dp)
        .background(
          if (selected) gold else Color.Transparent,
          shape = CircleShape,
        ),
      contentAlignment = Alignment.Center,
    ) {
      // Selected gives an 18 dp gold disc with a 7 dp dot in the middle. Unselected gives a
      // transparent 18 dp box around a 16 dp disc, which leaves a 1 dp margin on each side ((18 −
      // 16) / 2).
      if (selected) {
        // The dot uses the dialog's card color, so it looks like a hole in the gold disc.
        Box(
          modifier = Modifier
            .size(7.dp)
            .background(Color(0xFF10253C), shape = CircleShape),
        )
      } else {
        // Filled disc for unselected state.
        Box(
          modifier = Modifier
            .size(16.dp)
            .background(Color(0xFF2B4A6B), shape = CircleShape),
        )
      }
    }
    Spacer(Modifier.size(10.dp))
    Text(label, color = ink, style = MaterialTheme.typography.bodyLarge)
  }
}
