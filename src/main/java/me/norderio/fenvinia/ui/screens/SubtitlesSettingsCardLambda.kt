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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.preferences.AppPreferences

// Card content with the subtitles toggle: the whole row and the switch both change the preference.
internal class SubtitlesSettingsCardLambda(private val preferences: AppPreferences,
    private val subtitlesEnabledDelegate: State<Boolean>) : Function3<ColumnScope, Composer,
    Int, Unit> {
  override fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C79@3158L54,76@3038L1188:SubtitlesSettingsScreen.kt#90d56a")
    // The body is skipped only when the masked change bits equal 0b10000 and the composer allows
    // skipping.
    if (changed and 0b10001 != 0b10000 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1904146032, changed, -1, "me.norderio.fenvinia.ui.screens.SubtitlesSettingsScreen.<anonymous>.<anonymous>.<anonymous> (SubtitlesSettingsScreen.kt:76)")
      }
      // The click handler is remembered against both objects, so it keeps one identity until
      // preferences or the state object changes.
      Row(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(
          preferences, subtitlesEnabledDelegate) { { toggleSubtitles(preferences, subtitlesEnabledDelegate) } }).padding(16.dp),
          horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text column take the width left over, so the switch stays at the
        // row's end.
        Column(modifier = Modifier.weight(1.0F)) {
          Text("Включить субтитры", style = MaterialTheme.typography.titleMedium,
              fontWeight = FontWeight.Medium)
          Text("Показывать субтитры при просмотре видео", style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The checked position comes from the state, not from the preference written below.
        Switch(checked = subtitlesEnabledDelegate.value, onCheckedChange = remember(preferences) { { it: Boolean ->
          preferences.subtitlesEnabled = it
        } })
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  @Suppress("NOTHING_TO_INLINE")
  private inline fun toggleSubtitles(preferences: AppPreferences, state: State<Boolean>) {
    // The new value is the negation of the state's current value, so it depends on how current
    // that state is.
    preferences.subtitlesEnabled = !state.value
  }
}
