/*
 * Builds the content of the subtitles settings card: a row of two texts and a switch, with the
 * current value read from a State and changes written through AppPreferences. A click on the row
 * negates the stored value, and the Switch stores the value it reports. Neither path writes the
 * State itself, so the switch shows whatever that State holds.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.preferences.AppPreferences

// Card content with the subtitles toggle: the whole row and the switch both change the preference.
internal class SubtitlesSettingsCardLambda(private val preferences: AppPreferences,
    private val subtitlesEnabled: State<Boolean>) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
      // remember keyed on both arguments keeps one click lambda across recompositions; it reads
      // subtitlesEnabled.value only when clicked, so a click while it is true stores false.
      Row(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(
          preferences, subtitlesEnabled) { { toggleSubtitles(preferences, subtitlesEnabled) } }).padding(16.dp),
          horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all width left over, which keeps the Switch at the row's end.
        Column(modifier = Modifier.weight(1.0F)) {
          Text("Включить субтитры", style = MaterialTheme.typography.titleMedium,
              fontWeight = FontWeight.Medium)
          Text("Показывать субтитры при просмотре видео", style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The Switch passes its requested checked value, so this stores it as given rather than
        // negating, matching what a row click would store.
        Switch(checked = subtitlesEnabled.value, onCheckedChange = remember(preferences) { { it: Boolean ->
          preferences.setSubtitlesEnabled(it)
        } })
      }
  }

  @Suppress("NOTHING_TO_INLINE")
  private inline fun toggleSubtitles(preferences: AppPreferences, state: State<Boolean>) {
    // The value is read at call time, not captured earlier, so repeated clicks alternate true and
    // false.
    preferences.setSubtitlesEnabled(!state.value)
  }
}
