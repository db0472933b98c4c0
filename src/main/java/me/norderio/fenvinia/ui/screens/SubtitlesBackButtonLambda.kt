package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Navigation icon of the subtitles settings screen: a back button invoking onBack.
internal class SubtitlesBackButtonLambda(private val onBack: () -> Unit) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    sourceInformation(composer, "C57@2473L127:SubtitlesSettingsScreen.kt#90d56a")
    // The body runs unless these change bits equal 0b0010 and the composer is skipping; then the
    // whole group is skipped.
    if (changed and 0b0011 != 0b0010 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(1018056889, changed, -1, "me.norderio.fenvinia.ui.screens.SubtitlesSettingsScreen.<anonymous>.<anonymous> (SubtitlesSettingsScreen.kt:57)")
      }
      IconButton(onClick = onBack, content = ComposableSingletonsSubtitlesSettingsScreenKt.lambda_2)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping to the group end keeps the composer's slot positions in step when the body is not
      // run.
      composer.skipToGroupEnd()
    }
  }
}
