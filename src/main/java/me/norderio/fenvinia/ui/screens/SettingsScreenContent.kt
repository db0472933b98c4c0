/*
 * Builds the settings screen body as a composable lambda that reads settings from `uiState`,
 * writes changes through the view model, and keeps the background worker in step with each change.
 * Toggling the check or choosing an interval first updates the view model, then schedules or
 * cancels `NotificationCheckWorker`. Debug rows appear only while the caller's flag is true, and
 * they share `isCheckingNotifications` with the caller. Snackbar messages run as coroutines in the
 * caller's scope.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.norderio.fenvinia.service.NotificationCheckWorker
import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * Returns a lambda instead of emitting UI directly, so the caller decides where the content is
 * placed. Because `uiState.value` is read inside the lambda, a new settings state recomposes this
 * content.
 */
@Composable
internal fun settingsContent(
    viewModel: SettingsViewModel,
    context: Context,
    uiState: State<SettingsUiState>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    showDebugNotificationButton: MutableState<Boolean>,
    isCheckingNotifications: MutableState<Boolean>
): @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Notifications Section
        SectionHeader("Уведомления", Icons.Outlined.Notifications)

        // The subtitle and the switch position both come from `notificationCheckEnabled`, so the
        // text always matches the switch.
        SettingSwitchItem(
            icon = Icons.Outlined.NotificationsActive,
            title = "Проверка новых видео",
            subtitle = if (uiState.value.notificationCheckEnabled) "Включено" else "Выключено",
            checked = uiState.value.notificationCheckEnabled,
            onCheckedChange = { enabled ->
                viewModel.setNotificationCheckEnabled(enabled)

                if (enabled) {
                    // Uses the interval already held in `uiState`, so turning checks back on
                    // reschedules with the last chosen interval.
                    NotificationCheckWorker.schedule(
                        context,
                        uiState.value.notificationCheckInterval
                    )
                    // `showSnackbar` is a suspend call that waits until the snackbar is dismissed,
                    // so it is launched in `scope` rather than awaited in the click handler.
                    scope.launch {
                        snackbarHostState.showSnackbar("Уведомления включены")
                    }
                } else {
                    // Cancelling here stops further background checks while the setting is off.
                    NotificationCheckWorker.cancel(context)
                    scope.launch {
                        snackbarHostState.showSnackbar("Уведомления отключены")
                    }
                }
            }
        )

        // The interval row and its dialog exist only while checks are enabled. Turning checks off
        // removes this block from composition, which discards the remembered dialog flag, so it
        // starts as false the next time.
        if (uiState.value.notificationCheckEnabled) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )

            var showIntervalDialog by remember { mutableStateOf(false) }

            // Tapping the row only opens the dialog; nothing is saved until an interval is picked.
            SettingItem(
                icon = Icons.Outlined.Schedule,
                title = "Интервал проверки",
                subtitle = "${uiState.value.notificationCheckInterval} минут",
                onClick = { showIntervalDialog = true }
            )

            if (showIntervalDialog) {
                // The confirm button just closes the dialog. A new interval is applied only by
                // tapping one of the rows below.
                AlertDialog(
                    onDismissRequest = { showIntervalDialog = false },
                    confirmButton = {
                        TextButton(onClick = { showIntervalDialog = false }) {
                            Text("ОК")
                        }
                    },
                    title = { Text("Интервал проверки") },
                    text = {
                        Column {
                            // Adds one selectable row per available interval. An empty list leaves
                            // the dialog body blank.
                            uiState.value.availableIntervals.forEach { interval ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Saves the choice, then reschedules with the tapped
                                            // `interval` itself rather than rereading `uiState`,
                                            // and closes the dialog. For example, tapping 30
                                            // passes 30 to both calls.
                                            viewModel.setNotificationCheckInterval(interval)
                                            NotificationCheckWorker.schedule(context, interval)
                                            showIntervalDialog = false
                                        }
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // `onClick` is null so the radio button does not consume taps;
                                    // the row's `clickable` handles them. The button shows as
                                    // selected when this row's value equals the stored interval.
                                    RadioButton(
                                        selected = uiState.value.notificationCheckInterval == interval,
                                        onClick = null
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("$interval минут")
                                }
                            }
                        }
                    }
                )
            }
        }

        // Debug notification tools
        if (showDebugNotificationButton.value) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )
            SettingItem(
                icon = Icons.Outlined.BugReport,
                title = "Проверить уведомления сейчас",
                subtitle = if (isCheckingNotifications.value) {
                    "Проверяем..."
                } else {
                    "Проверить и показать системное уведомление"
                },
                onClick = {
                    if (isCheckingNotifications.value) {
                        // Ignores taps while a check is already running. The flag is set
                        // synchronously before the launch, so a fast second tap is also rejected.
                        return@SettingItem
                    }
                    isCheckingNotifications.value = true
                    scope.launch {
                        try {
                            // The size of the returned collection picks the message. For example,
                            // three items produce "Найдено 3 новых видео".
                            val newVideos = NotificationCheckWorker.checkNow(context)
                            if (newVideos.isNotEmpty()) {
                                snackbarHostState.showSnackbar("Найдено ${newVideos.size} новых видео. Показали уведомления.")
                            } else {
                                snackbarHostState.showSnackbar("Новых видео не найдено")
                            }
                        } catch (e: Exception) {
                            // Any exception ends up here. A null message would render as "Ошибка:
                            // null" through the string template.
                            snackbarHostState.showSnackbar("Ошибка: ${e.message}")
                        } finally {
                            // Runs on success and on failure, so the row always becomes tappable
                            // again and its subtitle reverts.
                            isCheckingNotifications.value = false
                        }
                    }
                }
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )
            SettingItem(
                icon = Icons.Outlined.Notifications,
                title = "Тестовое системное уведомление",
                subtitle = "Показать тестовое уведомление",
                onClick = {
                    scope.launch {
                        // Runs inside a coroutine and receives the snackbar host. Unlike the check
                        // row, this row has no in-progress guard, so each tap launches a new call.
                        showTestNotification(context, snackbarHostState)
                    }
                }
            )

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )
            SettingItem(
                icon = Icons.Outlined.ContentCopy,
                title = "Скопировать последнюю ошибку API",
                subtitle = "Для отладки ошибок парсинга",
                onClick = {
                    scope.launch {
                        // Also launched without a guard and handed the same snackbar host, so
                        // repeated taps each start their own call.
                        copyLastApiError(context, snackbarHostState)
                    }
                }
            )
        }

    }
}
