package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the subtitles settings screen: a back button invoking onBack.
internal class SubtitlesBackButtonLambda(private val onBack: () -> Unit) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
      IconButton(onClick = onBack, content = ComposableSingletonsSubtitlesSettingsScreen.backIcon)
  }
}
