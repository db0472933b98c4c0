/*
 * Builds two settings cards for a Compose settings screen, each reading the current values from a
 * shared State<SettingsUiState> and routing user changes to SettingsViewModel. The class renders
 * the downloads card: the folder picker, the Wi-Fi-only and external-player switches, the
 * analytics switch, and cache clearing. Cache clearing runs on the injected CoroutineScope and
 * shows a progress bar while a local flag is set. The top-level function renders the interface
 * card, where the theme and icon rows only raise flags that the caller owns to open dialogs.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * Holds the dependencies the downloads card needs, so callers can invoke an instance like a
 * composable function and avoid passing them on each call.
 */
internal class SettingsCardItem(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val uiState: State<SettingsUiState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        SettingsCard {

            Column {
                SectionHeader("Загрузки", Icons.Outlined.Download)

                SettingItem(
                    icon = Icons.Outlined.Folder,
                    title = "Папка для сохранения",
                    subtitle = if (uiState.value.downloadPath.isNotEmpty())
                        uiState.value.downloadPath
                    else
                        "Выберите папку",
                    onClick = { viewModel.requestSelectDownloadFolder() }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                SettingSwitchItem(
                    icon = Icons.Outlined.Wifi,
                    title = "Загружать только по Wi-Fi",
                    subtitle = "Экономия мобильного трафика",
                    checked = uiState.value.downloadOnlyWifi,
                    onCheckedChange = { viewModel.setDownloadOnlyWifi(it) }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                SettingSwitchItem(
                    icon = Icons.Outlined.OpenInNew,
                    title = "Открывать во внешнем плеере",
                    subtitle = "Скачанные видео будут открываться в другом приложении",
                    checked = uiState.value.useExternalPlayer,
                    onCheckedChange = { viewModel.setUseExternalPlayer(it) }
                )

                // Analytics
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                // The switch shows the inverse of the stored flag, so "on" means analytics is not
                // disabled.
                SettingSwitchItem(
                    icon = Icons.Outlined.Analytics,
                    title = "Аналитика",
                    subtitle = "Помогает улучшить приложение",
                    checked = !uiState.value.analyticsDisabled,
                    onCheckedChange = { enabled ->
                        viewModel.setAnalyticsDisabled(!enabled)
                        try {
                            // The AppMetrica class is looked up by name at runtime, so this code
                            // has no compile-time reference to it. If the class is absent, the
                            // exception is caught below.
                            val appMetricaClass =
                                Class.forName("io.appmetrica.analytics.AppMetrica")
                            // The javaPrimitiveType argument matches a static method taking a
                            // primitive boolean, and the null receiver is used because the method
                            // is static.
                            appMetricaClass.getMethod(
                                "setDataSendingEnabled",
                                Boolean::class.javaPrimitiveType
                            )
                                .invoke(null, enabled)
                            // The toast shows only after the reflective call succeeds, so a
                            // failure produces a log entry and no confirmation.
                            Toast.makeText(
                                context,
                                if (enabled) "Аналитика включена" else "Аналитика отключена",
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                            // Any reflection failure (missing class, missing method, or an error
                            // thrown by the invoked method) is logged through Sentry's logcat
                            // adapter and does not reach the UI.
                            SentryLogcatAdapter.e("SettingsScreen", "Failed to toggle AppMetrica", e)
                        }
                    }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                // The state holder is kept across recompositions, and the holder itself, not its
                // value, is handed to clearCache so the coroutine can write to it.
                val isClearingState = remember { mutableStateOf(false) }
                var isClearing by isClearingState
                SettingItem(
                    icon = Icons.Outlined.DeleteSweep,
                    title = if (isClearing) "Очистка..." else "Очистить кеш",
                    subtitle = "Удалить кешированные изображения и данные",
                    onClick = {
                        if (!isClearing) {
                            isClearing = true
                            scope.launch {
                                // The coroutine's lifetime follows the scope passed into the
                                // class, not this composable.
                                clearCache(context, isClearingState)
                            }
                        }
                    }
                )
                // The progress bar is shown exactly while the flag is true, and the row title
                // switches to its in-progress text at the same time.
                if (isClearing) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                    )
                }
            }

        }
    }
}

/**
 * Renders the interface card from the given icon identifiers and dialog flags. Each row click only
 * sets the matching MutableState to true, and showing or closing the dialogs is left to the caller
 * that owns those states.
 */
@Composable
internal fun SettingsCardItem(
    currentIcon: String,
    iconMain: String,
    iconAlias: String,
    iconF: String,
    viewModel: SettingsViewModel,
    uiState: State<SettingsUiState>,
    showThemeDialog: MutableState<Boolean>,
    showIconDialog: MutableState<Boolean>
) {
    SettingsCard(
        content = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                SectionHeader(
                    title = "Интерфейс",
                    icon = Icons.Outlined.Palette
                )
                SettingItem(
                    icon = Icons.Outlined.DarkMode,
                    title = "Тема оформления",
                    subtitle = when (uiState.value.themeMode) {
                        "system" -> "Системная"
                        "light" -> "Светлая"
                        "dark" -> "Тёмная"
                        "amoled" -> "AMOLED"
                        else -> "Системная"
                    },
                    onClick = { showThemeDialog.value = true }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                SettingItem(
                    icon = Icons.Outlined.Apps,
                    title = "Иконка приложения",
                    subtitle = when (currentIcon) {
                        iconMain -> "Стандартная"
                        iconAlias -> "Альтернативная"
                        iconF -> "F* Rutube style"
                        else -> "Стандартная"
                    },
                    onClick = { showIconDialog.value = true }
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                SettingSwitchItem(
                    icon = Icons.Outlined.Notifications,
                    title = "Уведомления",
                    subtitle = "Показывать уведомления о новых видео",
                    checked = uiState.value.notificationsEnabled,
                    onCheckedChange = viewModel::setNotificationsEnabled
                )
            }
        }
    )
}
