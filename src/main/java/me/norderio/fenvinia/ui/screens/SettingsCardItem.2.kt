package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * Dialogs open only by setting the shared flags to true; the caller must watch those flags to
 * actually show them.
 */
@Composable
private fun SettingsCardItem(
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
                // Reading uiState.value here subscribes this composable, so a theme change redraws
                // the subtitle; any unknown mode is labelled as system.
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

                // currentIcon is compared with the three names in order, so if two are equal the
                // first label wins; an unmatched name shows as standard.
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

                // The switch only mirrors notificationsEnabled and moves once the view model
                // updates that state.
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
