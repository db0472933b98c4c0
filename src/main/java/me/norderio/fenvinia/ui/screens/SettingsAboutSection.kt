/*
 * Renders the "about" block of the settings screen: a version row with a hidden tap counter that
 * turns on developer mode, an update check, two external links, navigation to the donation screen,
 * and the trigger for the log-export dialog. All mutable state is owned by the caller and passed
 * in as MutableState holders, so writes made here are seen by the caller and by any other
 * composable reading the same holders. Suspending work such as snackbars and the update check runs
 * in the caller-supplied coroutine scope, because click handlers cannot suspend.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * Takes state holders rather than plain values so that this section can both read and change flags
 * that the caller also uses.
 */
@Composable
internal fun AboutSection(
    scope: CoroutineScope,
    viewModel: SettingsViewModel,
    context: Context,
    onNavigateToDonate: () -> Unit,
    versionClickCountState: MutableState<Int>,
    showDebugNotificationButtonState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    isCheckingUpdatesState: MutableState<Boolean>,
    showExportLogsDialogState: MutableState<Boolean>
) {
    // The property delegates read and write through the caller's holders, so an assignment here
    // updates the shared state and recomposes whatever reads it.
    var versionClickCount by versionClickCountState
    var showDebugNotificationButton by showDebugNotificationButtonState
    var isCheckingUpdates by isCheckingUpdatesState
    var showExportLogsDialog by showExportLogsDialogState

    Column {
        SectionHeader("О приложении", Icons.Outlined.Info)
        
        // Version with developer mode
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The counter is never reset here, so every tap from the tenth on meets the
                    // check. Taps 1 to 9 only count up; tap 10 makes the count 10, sets the flag
                    // and shows the message; tap 11 sets the flag again and shows the message
                    // again.
                    versionClickCount++
                    if (versionClickCount >= 10) {
                        showDebugNotificationButton = true
                        // showSnackbar suspends until the message is dismissed, so it is launched
                        // in the scope instead of being awaited inside the click lambda.
                        scope.launch {
                            snackbarHostState.showSnackbar("Режим разработчика активирован")
                        }
                    }
                }
                .padding(horizontal = 4.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The weight gives this column all the row width left after the 24 dp icon and the 16
            // dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Версия",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Both values come from this app's own package entry with flags 0 and are shown as
                // "name (code)", for example "1.2 (12)". They are read again on every
                // recomposition.
                val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                Text(
                    text = "$versionName ($versionCode)",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        SettingItem(
            icon = Icons.Outlined.SystemUpdate,
            title = "Проверить обновления",
            subtitle = if (isCheckingUpdates) "Проверяем…" else "Через OTA",
            onClick = {
                if (!isCheckingUpdates) {
                    // The flag is raised before the coroutine starts, so a second tap during a
                    // running check fails the guard above and the subtitle switches to its
                    // in-progress text. The holder, not the delegated local, is passed on so the
                    // helper can write the flag back.
                    isCheckingUpdates = true
                    scope.launch {
                        checkForUpdatesAndNotify(viewModel, snackbarHostState, context, isCheckingUpdatesState)
                    }
                }
            }
        )

        // Each of the next two items builds an ACTION_VIEW intent from a fixed web address and
        // passes it to startActivity, so the system picks whichever app handles that address.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        
        // Telegram
        SettingItem(
            icon = Icons.Outlined.Send,
            title = "Telegram канал",
            subtitle = "@example_channel",
            onClick = {
                val intent = Intent(Intent.ACTION_VIEW, "https://t.me/example_channel".toUri())
                context.startActivity(intent)
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // 4pda
        SettingItem(
            icon = Icons.Outlined.Chat,
            title = "Тема на 4PDA",
            subtitle = "Обсудить приложение",
            onClick = {
                val intent = Intent(Intent.ACTION_VIEW, "https://4pda.to/forum/index.php?showtopic=1110635".toUri())
                context.startActivity(intent)
            }
        )

        // Unlike the link items, this one stays in the app and only calls the caller's navigation
        // callback.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Donate button (in-app screen)
        SettingItem(
            icon = Icons.Outlined.VolunteerActivism,
            title = "Помочь приложению",
            subtitle = "Здесь вы можете поддержать развитие Fenvinia и увидеть список всех, кто уже помог!",
            onClick = { onNavigateToDonate() }
        )

        // This item only raises the dialog flag; the dialog itself is drawn by whichever code
        // reads the shared holder.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Export logs
        SettingItem(
            icon = Icons.Outlined.BugReport,
            title = "Экспорт логов",
            subtitle = "Создать ZIP (logcat + система + база загрузок) и поделиться",
            onClick = { showExportLogsDialog = true }
        )

    }
}
