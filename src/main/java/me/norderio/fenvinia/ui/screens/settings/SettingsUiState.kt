package me.norderio.fenvinia.ui.screens.settings

/**
 * UI состояние экрана настроек
 */
data class SettingsUiState(
    val playbackSpeed: Float = 1.0f,
    val defaultQuality: String = "auto",
    val autoPlay: Boolean = true,
    val autoPlayNext: Boolean = true,
    val autoPlayNextDelay: Int = 5,
    val seekInterval: Int = 15,
    val swipeGesturesEnabled: Boolean = true,
    val sponsorBlockEnabled: Boolean = false,
    val downloadPath: String = "",
    val downloadOnlyWifi: Boolean = true,
    val useExternalPlayer: Boolean = false,
    val themeMode: String = "system",
    val notificationsEnabled: Boolean = true,
    val analyticsDisabled: Boolean = true,
    val yandexGptApiKey: String = "",
    val showFolderPicker: Boolean = false,
    val showStoragePermissionDialog: Boolean = false,
    val proxyType: String = "none",
    val customProxyHost: String = "",
    val customProxyPort: Int = 0,
    val proxyUsername: String = "",
    val proxyPassword: String = "",
    val notificationCheckEnabled: Boolean = false,
    val notificationCheckInterval: Int = 60,
    val availableIntervals: List<Int> = listOf(15, 30, 60, 120, 180, 360)
)
