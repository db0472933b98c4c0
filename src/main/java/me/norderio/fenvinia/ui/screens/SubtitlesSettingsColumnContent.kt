/*
 * Renders the display part of a subtitle settings screen: three tappable rows show the current
 * font size, text color and background color, and a slider edits background opacity. The rows
 * never change a value themselves; a tap only sets that row's dialog flag to true, and the caller
 * who owns the MutableState holders is left to show a dialog and write the result back. The slider
 * writes each drag step into the shared opacity state so the label updates live, and saves to
 * AppPreferences only when the drag ends.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * All state is passed in rather than created here, so values outlive this object and are shared
 * with the dialogs; reading value during composition makes these rows recompose when a dialog
 * updates it.
 */
internal class SubtitlesSettingsColumnContent(
    private val showFontSizeDialog: MutableState<Boolean>,
    private val currentFontSize: MutableState<Int>,
    private val showTextColorDialog: MutableState<Boolean>,
    private val currentTextColor: MutableState<String>,
    private val showBackgroundDialog: MutableState<Boolean>,
    private val currentBackgroundColor: MutableState<String>,
    private val preferences: AppPreferences,
    private val currentBackgroundOpacity: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
        Column {
            Text(
                text = "Отображение",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
            )

            ListItem(
                headlineContent = { Text("Размер шрифта") },
                supportingContent = { Text("${currentFontSize.value}sp") },
                modifier = Modifier.clickable { showFontSizeDialog.value = true }
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Цвет текста") },
                supportingContent = { Text(currentTextColor.value) },
                modifier = Modifier.clickable { showTextColorDialog.value = true }
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Цвет фона") },
                supportingContent = { Text(currentBackgroundColor.value) },
                modifier = Modifier.clickable { showBackgroundDialog.value = true }
            )

            HorizontalDivider()

            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(
                    text = "Прозрачность фона: ${currentBackgroundOpacity.value}%",
                    style = MaterialTheme.typography.bodyMedium
                )
                // With range 0 to 100 and 19 steps the slider has 21 stops spaced 5 apart; only
                // onValueChangeFinished saves, so one drag causes a single preference write.
                Slider(
                    value = currentBackgroundOpacity.value.toFloat(),
                    onValueChange = { currentBackgroundOpacity.value = it.toInt() },
                    valueRange = 0f..100f,
                    steps = 19,
                    onValueChangeFinished = {
                        preferences.setSubtitleBackgroundOpacity(currentBackgroundOpacity.value)
                    }
                )
            }
        }
    }
}
