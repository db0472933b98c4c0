package me.norderio.fenvinia.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Summarize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel
import me.norderio.fenvinia.ui.screens.settings.selectFolder
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

/**
 * The Настройки tab: account, player, interface, downloads and cache, notifications, proxy, the
 * summary key and about, with the dialogs their items open.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    authViewModel: AuthViewModel,
    onLoginRequest: ((() -> Unit) -> Unit)?,
    onDonateClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val viewModel: SettingsViewModel = viewModel()
    val uiState = viewModel.uiState.collectAsState()
    val authState = authViewModel.authState.collectAsState()
    val userInfo = authViewModel.userInfo.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val loginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        authViewModel.checkAuthStatus()
    }

    val showSpeedDialog = remember { mutableStateOf(false) }
    val showQualityDialog = remember { mutableStateOf(false) }
    val showAutoPlayDelayDialog = remember { mutableStateOf(false) }
    val showSeekIntervalDialog = remember { mutableStateOf(false) }
    val showSubtitlesBottomSheet = remember { mutableStateOf(false) }
    val showThemeDialog = remember { mutableStateOf(false) }
    val showIconDialog = remember { mutableStateOf(false) }
    val showProxyDialog = remember { mutableStateOf(false) }
    val showDeviceAuthDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val showDebugNotificationButton = remember { mutableStateOf(false) }
    val isCheckingNotifications = remember { mutableStateOf(false) }
    val isCheckingUpdates = remember { mutableStateOf(false) }
    val showExportLogsDialog = remember { mutableStateOf(false) }
    val showYandexKeyDialog = remember { mutableStateOf(false) }
    val versionClickCount = remember { mutableIntStateOf(0) }
    val currentIcon = remember { mutableStateOf(enabledIconAlias(context)) }
    // Outlives the export dialog, so the dialog opened again offers to share the last ZIP.
    val lastExportedLogsUri = remember { mutableStateOf<Uri?>(null) }

    Scaffold(modifier = modifier, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        ) {
            item(content = ComposableSingletonsSettingsScreen.header)
            item {
                SettingsScreenItem(
                    onLoginRequest, authViewModel, context, loginLauncher, authState, userInfo,
                    showDeviceAuthDialog, showLogoutDialog
                )
            }
            item {
                with(SettingsDialogsCardItem(viewModel, uiState, showSpeedDialog, showQualityDialog, showAutoPlayDelayDialog, showSeekIntervalDialog, showSubtitlesBottomSheet)) { invoke() }
            }
            item {
                SettingsCardItem(currentIcon.value, ICON_MAIN, ICON_ALIAS, ICON_F, viewModel, uiState, showThemeDialog, showIconDialog)
            }
            item { SettingsCardItem(viewModel, context, scope, uiState)(this) }
            item {
                with(SettingsMainCardItem(viewModel, context, uiState, scope, snackbarHostState, showDebugNotificationButton, isCheckingNotifications)) { invoke() }
            }
            item { with(SettingsProxyCardItem(showProxyDialog)) { invoke() } }
            item {
                SettingsCard {
                    SectionHeader("Пересказ Yandex 300", Icons.Outlined.Summarize)
                    SettingItem(
                        icon = Icons.Outlined.Key,
                        title = "API-ключ Yandex",
                        subtitle = if (uiState.value.yandexGptApiKey.isEmpty()) "Не задан" else "Задан",
                        onClick = { showYandexKeyDialog.value = true }
                    )
                }
            }
            item {
                SettingsItemContent(
                    scope, viewModel, context, onDonateClick, versionClickCount, showDebugNotificationButton,
                    snackbarHostState, isCheckingUpdates, showExportLogsDialog
                )
            }
        }
    }

    ChoiceDialog(showSpeedDialog, "Скорость воспроизведения", SPEEDS.map { it to "${it}x" }, uiState.value.playbackSpeed) {
        viewModel.setPlaybackSpeed(it)
    }
    ChoiceDialog(showQualityDialog, "Качество по умолчанию", QUALITIES, uiState.value.defaultQuality) { viewModel.setDefaultQuality(it) }
    ChoiceDialog(showAutoPlayDelayDialog, "Задержка автовоспроизведения", listOf(3, 5, 10, 15).map { it to "$it сек" }, uiState.value.autoPlayNextDelay) {
        viewModel.setAutoPlayNextDelay(it)
    }
    ChoiceDialog(showSeekIntervalDialog, "Интервал перемотки", listOf(5, 10, 15, 30).map { it to "$it сек" }, uiState.value.seekInterval) {
        viewModel.setSeekInterval(it)
    }
    ChoiceDialog(showThemeDialog, "Тема оформления", THEMES, uiState.value.themeMode) { viewModel.setThemeMode(it) }
    ChoiceDialog(showIconDialog, "Иконка приложения", ICONS, currentIcon.value) {
        setIconAlias(context, it)
        currentIcon.value = it
    }
    if (showProxyDialog.value) ProxyDialog(viewModel, uiState.value.proxyType, uiState.value, showProxyDialog)
    if (showYandexKeyDialog.value) {
        TextInputDialog("API-ключ Yandex", uiState.value.yandexGptApiKey, showYandexKeyDialog) { viewModel.setYandexGPTAPIKey(it.trim()) }
    }
    if (showDeviceAuthDialog.value) {
        TextInputDialog("Код с устройства", "", showDeviceAuthDialog, closeOnConfirm = false) { code ->
            scope.launch { authorizeDevice(context, code.trim(), scope, authViewModel, snackbarHostState, showDeviceAuthDialog) }
        }
    }
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Данные авторизации и cookies будут удалены с устройства.") },
            confirmButton = { SettingsLogoutButton(scope, authViewModel, context, snackbarHostState, showLogoutDialog)() },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text("Отмена") } }
        )
    }
    if (showExportLogsDialog.value) {
        val isExportingLogs = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showExportLogsDialog.value = false },
            title = { Text("Экспорт логов") },
            text = { Text("Будет создан ZIP с логами, сведениями о системе и базой загрузок.") },
            confirmButton = {
                SettingsExportLogsButton(scope, viewModel, context, isExportingLogs, snackbarHostState, lastExportedLogsUri, showExportLogsDialog)
            },
            dismissButton = {
                TextButton(onClick = {
                    lastExportedLogsUri.value?.let { shareZip(context, it) }
                    showExportLogsDialog.value = false
                }) { ExportLogsButtonLabel(lastExportedLogsUri) }
            }
        )
    }
    if (uiState.value.showStoragePermissionDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissStoragePermissionDialog() },
            title = { Text("Нужен доступ к файлам") },
            text = { Text("Чтобы сохранять видео в выбранную папку, разрешите доступ ко всем файлам.") },
            confirmButton = { TextButton(onClick = { viewModel.openStorageSettings() }) { Text("Открыть настройки") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissStoragePermissionDialog() }) { Text("Отмена") } }
        )
    }
    if (uiState.value.showFolderPicker) {
        val dismiss = remember { mutableStateOf(true) }
        TextInputDialog("Папка для сохранения", uiState.value.downloadPath, dismiss, onDismiss = { viewModel.dismissFolderPicker() }) { path ->
            scope.launch { viewModel.selectFolder(path.trim()) }
        }
    }
    if (showSubtitlesBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showSubtitlesBottomSheet.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            SubtitlesSettingsScreen(onBack = { showSubtitlesBottomSheet.value = false })
        }
    }
}

@Composable
private fun <T> ChoiceDialog(show: MutableState<Boolean>, title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    if (!show.value) return
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text(title) },
        text = {
            Column {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            onSelect(value)
                            show.value = false
                        }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = value == selected, onClick = null)
                        Text(label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { show.value = false }) { Text("Отмена") } }
    )
}

@Composable
private fun TextInputDialog(
    title: String,
    initial: String,
    show: MutableState<Boolean>,
    closeOnConfirm: Boolean = true,
    onDismiss: () -> Unit = { show.value = false },
    onConfirm: (String) -> Unit
) {
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(text.value)
                if (closeOnConfirm) onDismiss()
            }) { Text("ОК") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } }
    )
}

@Composable
private fun ProxyDialog(viewModel: SettingsViewModel, type: String, state: SettingsUiState, show: MutableState<Boolean>) {
    val selectedType = remember { mutableStateOf(type) }
    val host = remember { mutableStateOf(state.customProxyHost) }
    val port = remember { mutableStateOf(if (state.customProxyPort > 0) state.customProxyPort.toString() else "") }
    val username = remember { mutableStateOf(state.proxyUsername) }
    val password = remember { mutableStateOf(state.proxyPassword) }
    val showPassword = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { show.value = false },
        title = { Text("SOCKS5 прокси") },
        text = {
            Column {
                listOf("none" to "Не использовать", "zaborona" to "Zaborona", "custom" to "Свой сервер").forEach { (value, label) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { selectedType.value = value }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = selectedType.value == value, onClick = null)
                        Text(label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
                if (selectedType.value == "custom") {
                    OutlinedTextField(host.value, { host.value = it }, label = { Text("Хост") }, singleLine = true)
                    OutlinedTextField(
                        port.value, { port.value = it.filter(Char::isDigit) }, label = { Text("Порт") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    OutlinedTextField(username.value, { username.value = it }, label = { Text("Пользователь") }, singleLine = true)
                    OutlinedTextField(
                        password.value, { password.value = it }, label = { Text("Пароль") }, singleLine = true,
                        visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { ProxyPasswordVisibilityToggle(showPassword)() }
                    )
                }
            }
        },
        confirmButton = {
            ProxySettingsConfirmButton(
                onSettingsSaved = { savedType, savedHost, savedPort, savedUser, savedPassword ->
                    viewModel.setProxyType(savedType)
                    viewModel.setCustomProxyHost(savedHost)
                    viewModel.setCustomProxyPort(savedPort)
                    viewModel.setProxyUsername(savedUser)
                    viewModel.setProxyPassword(savedPassword)
                    show.value = false
                },
                selectedType, host, port, username, password
            )()
        },
        dismissButton = { TextButton(onClick = { show.value = false }) { Text("Отмена") } }
    )
}

/** Offers the logs ZIP to other apps (mail, messengers) through the share sheet. */
fun shareZip(context: Context, zipUri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, zipUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Поделиться логами").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private const val ICON_MAIN = "me.norderio.fenvinia.MainActivityDefault"
private const val ICON_ALIAS = "me.norderio.fenvinia.MainActivityAlternative"
private const val ICON_F = "me.norderio.fenvinia.MainActivityF"
private val ICONS = listOf(ICON_MAIN to "Стандартная", ICON_ALIAS to "Альтернативная", ICON_F to "F* Rutube style")
private val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
private val QUALITIES = listOf(
    "auto" to "Авто", "144p" to "144p", "240p" to "240p", "360p" to "360p", "480p" to "480p",
    "720p" to "720p", "1080p" to "1080p", "2160p" to "2160p beta"
)
private val THEMES = listOf("system" to "Системная", "light" to "Светлая", "dark" to "Тёмная", "amoled" to "AMOLED")

/** The launcher alias that is on now; the manifest turns on the standard one by default. */
internal fun enabledIconAlias(context: Context): String = ICONS.map { it.first }.firstOrNull { alias ->
    val state = context.packageManager.getComponentEnabledSetting(ComponentName(context, alias))
    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
        (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && alias == ICON_MAIN)
} ?: ICON_MAIN

internal fun setIconAlias(context: Context, chosen: String) {
    ICONS.forEach { (alias, _) ->
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, alias),
            if (alias == chosen) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
