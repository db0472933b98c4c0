/*
 * Lays out the subtitle settings body inside a vertically scrolling column that applies the
 * caller's scaffold padding. The first card is always shown and is built from preferences and
 * subtitlesEnabled, while the preview, the style controls and the reset button appear only while
 * subtitlesEnabled is true. Every style value and dialog flag is a state holder owned by the
 * caller. The preview, the settings card and the reset button therefore read and write the same
 * values and recompose together.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.preferences.AppPreferences

@Composable
internal fun SubtitlesSettingsScreenPaddingContent(
    padding: PaddingValues,
    modifier: Modifier,
    preferences: AppPreferences,
    subtitlesEnabled: State<Boolean>,
    currentBackgroundColor: MutableState<String>,
    currentBackgroundOpacity: MutableState<Int>,
    currentFontSize: MutableState<Int>,
    currentTextColor: MutableState<String>,
    showFontSizeDialog: MutableState<Boolean>,
    showTextColorDialog: MutableState<Boolean>,
    showBackgroundDialog: MutableState<Boolean>,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // SubtitlesSettingsCardLambda returns a function that is invoked right away with the
            // Card's ColumnScope, passed explicitly as this.
            SubtitlesSettingsCardLambda(preferences, subtitlesEnabled)(this)
        }

        // Reading .value during composition subscribes to the flag, so toggling it adds or removes
        // the whole block below; when it is false only the first card remains.
        if (subtitlesEnabled.value) {
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // The preview gets the same state holders that the style card and the reset button
                // write, so any change shows here on the next recomposition.
                SubtitlesPreviewCardContent(
                    currentBackgroundColor,
                    currentBackgroundOpacity,
                    currentFontSize,
                    currentTextColor,
                )
            }
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // with makes the returned object the receiver, so its Content() composable draws
                // inside this Card.
                with(SubtitlesSettingsColumnContent(
                    showFontSizeDialog,
                    currentFontSize,
                    showTextColorDialog,
                    currentTextColor,
                    showBackgroundDialog,
                    currentBackgroundColor,
                    preferences,
                    currentBackgroundOpacity,
                )) { Content() }
            }
            Spacer(Modifier.height(8.dp))
            // The states are assigned before persisting, so each setter writes the new default
            // (font size 16, opacity 80) and the preview updates in the same pass.
            OutlinedButton(
                onClick = {
                    // Restore default subtitle style and persist it
                    currentFontSize.value = 16
                    currentTextColor.value = "#FFFFFF"
                    currentBackgroundColor.value = "#000000"
                    currentBackgroundOpacity.value = 80
                    preferences.setSubtitleFontSize(currentFontSize.value)
                    preferences.setSubtitleTextColor(currentTextColor.value)
                    preferences.setSubtitleBackgroundColor(currentBackgroundColor.value)
                    preferences.setSubtitleBackgroundOpacity(currentBackgroundOpacity.value)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                ResetSubtitlesButtonContent()
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
