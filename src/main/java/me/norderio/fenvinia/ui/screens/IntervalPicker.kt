/*
 * Shows a column of radio rows inside the interval dialog, one for each preset check interval in
 * minutes. Choosing a row stores the interval through the view model, reschedules the background
 * check only if checks are enabled, and closes the dialog. The selection mark reads the current
 * interval from the observed UI state.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.service.NotificationCheckWorker
import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

@Composable
private fun IntervalPicker(viewModel: SettingsViewModel, uiState: State<SettingsUiState>, context: Context, showIntervalDialog: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Выберите интервал проверки новых видео")
        Spacer(Modifier.height(16.dp))

        // Presets are in minutes; 30 has no when-branch, so it falls to the else label and shows
        // as "30 минут".
        listOf(15, 30, 60, 120, 180, 360).forEach { interval ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        viewModel.setNotificationCheckInterval(interval)
                        // The worker is rescheduled only while checks are enabled; when they are
                        // disabled, only the stored value changes and nothing is scheduled here.
                        if (uiState.value.notificationCheckEnabled) {
                            NotificationCheckWorker.schedule(context, interval)
                        }
                        // Clearing the flag closes the dialog, so one tap both saves the choice
                        // and dismisses it.
                        showIntervalDialog.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The radio button repeats the row's click steps, so tapping it directly has the
                // same effect as tapping the row; selected is true only for the row that matches
                // the stored interval.
                RadioButton(
                    selected = uiState.value.notificationCheckInterval == interval,
                    onClick = {
                        viewModel.setNotificationCheckInterval(interval)
                        if (uiState.value.notificationCheckEnabled) {
                            NotificationCheckWorker.schedule(context, interval)
                        }
                        showIntervalDialog.value = false
                    }
                )
                Spacer(Modifier.width(8.dp))
                // Labels are Russian; 60, 120, 180 and 360 minutes are shown in hours, so 120
                // becomes "2 часа".
                Text(
                    when (interval) {
                        15 -> "15 минут"
                        60 -> "1 час"
                        120 -> "2 часа"
                        180 -> "3 часа"
                        360 -> "6 часов"
                        else -> "$interval минут"
                    }
                )
            }
        }
    }
}
