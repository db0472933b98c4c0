/*
 * Keeps the app's user settings in one private SharedPreferences file and mirrors most of them as
 * StateFlows so screens can observe changes. Each observed setting pairs a load function, which
 * reads the stored value with a fixed default, with a setter that updates the in-memory flow and
 * writes the key. Some setters write synchronously with commit and others in the background with
 * apply. The flows are seeded from storage once, when the instance is built, so later writes must
 * go through these setters for observers to see them. A companion singleton hands out one shared
 * instance built on the application context.
 */
package me.norderio.fenvinia.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppPreferences(context: Context) {
    /**
     * This must stay declared before every flow below. Property initializers run top to bottom,
     * and each flow's initial value calls a load function that reads prefs, which would still be
     * null if this moved lower.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "app_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * Each private MutableStateFlow is the only writable copy, and the public StateFlow exposes it
     * read-only. StateFlow ignores an assignment equal to the current value, so setting the same
     * value twice notifies collectors once.
     */
    private val _subtitlesEnabled = MutableStateFlow(loadSubtitlesEnabled())
    val subtitlesEnabled: StateFlow<Boolean> = _subtitlesEnabled.asStateFlow()
    private val _selectedSubtitleId = MutableStateFlow(loadSelectedSubtitleId())
    val selectedSubtitleId: StateFlow<Long?> = _selectedSubtitleId.asStateFlow()
    
    private val _playbackSpeed = MutableStateFlow(loadPlaybackSpeed())
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _defaultQuality = MutableStateFlow(loadDefaultQuality())
    val defaultQuality: StateFlow<String> = _defaultQuality.asStateFlow()

    private val _autoPlay = MutableStateFlow(loadAutoPlay())
    val autoPlay: StateFlow<Boolean> = _autoPlay.asStateFlow()

    private val _autoPlayNext = MutableStateFlow(loadAutoPlayNext())
    val autoPlayNext: StateFlow<Boolean> = _autoPlayNext.asStateFlow()

    private val _autoPlayNextDelay = MutableStateFlow(loadAutoPlayNextDelay())
    val autoPlayNextDelay: StateFlow<Int> = _autoPlayNextDelay.asStateFlow()

    private val _seekInterval = MutableStateFlow(loadSeekInterval())
    val seekInterval: StateFlow<Int> = _seekInterval.asStateFlow()

    private val _swipeGesturesEnabled = MutableStateFlow(loadSwipeGesturesEnabled())
    val swipeGesturesEnabled: StateFlow<Boolean> = _swipeGesturesEnabled.asStateFlow()

    private val _showPublishDate = MutableStateFlow(loadShowPublishDate())
    val showPublishDate: StateFlow<Boolean> = _showPublishDate.asStateFlow()

    private val _notificationCheckEnabled = MutableStateFlow(loadNotificationCheckEnabled())
    val notificationCheckEnabled: StateFlow<Boolean> = _notificationCheckEnabled.asStateFlow()

    private val _notificationCheckInterval = MutableStateFlow(loadNotificationCheckInterval())
    val notificationCheckInterval: StateFlow<Int> = _notificationCheckInterval.asStateFlow()

    private val _downloadPath = MutableStateFlow(loadDownloadPath())
    val downloadPath: StateFlow<String> = _downloadPath.asStateFlow()

    private val _downloadOnlyWifi = MutableStateFlow(loadDownloadOnlyWifi())
    val downloadOnlyWifi: StateFlow<Boolean> = _downloadOnlyWifi.asStateFlow()

    private val _themeMode = MutableStateFlow(loadThemeMode())
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _notificationsEnabled = MutableStateFlow(loadNotificationsEnabled())
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    private val _analyticsDisabled = MutableStateFlow(loadAnalyticsDisabled())
    val analyticsDisabled: StateFlow<Boolean> = _analyticsDisabled.asStateFlow()

    /**
     * This is seeded from a get-named reader rather than a load function, but it reads storage the
     * same way. An empty string stands for no stored key.
     */
    private val _yandexGptApiKey = MutableStateFlow(getYandexGPTAPIKey())
    val yandexGptApiKey: StateFlow<String> = _yandexGptApiKey.asStateFlow()

    private val _sponsorBlockEnabled = MutableStateFlow(loadSponsorBlockEnabled())
    val sponsorBlockEnabled: StateFlow<Boolean> = _sponsorBlockEnabled.asStateFlow()

    private val _useExternalPlayer = MutableStateFlow(loadUseExternalPlayer())
    val useExternalPlayer: StateFlow<Boolean> = _useExternalPlayer.asStateFlow()

    private val _proxyType = MutableStateFlow(loadProxyType())
    val proxyType: StateFlow<String> = _proxyType.asStateFlow()

    private val _customProxyHost = MutableStateFlow(loadCustomProxyHost())
    val customProxyHost: StateFlow<String> = _customProxyHost.asStateFlow()

    private val _customProxyPort = MutableStateFlow(loadCustomProxyPort())
    val customProxyPort: StateFlow<Int> = _customProxyPort.asStateFlow()

    private val _proxyUsername = MutableStateFlow(loadProxyUsername())
    val proxyUsername: StateFlow<String> = _proxyUsername.asStateFlow()

    private val _proxyPassword = MutableStateFlow(loadProxyPassword())
    val proxyPassword: StateFlow<String> = _proxyPassword.asStateFlow()

    /**
     * This reads straight from storage on each call and has no flow, so nothing can observe it. It
     * stays false until setWelcomeShown(true) runs.
     */
    fun isWelcomeShown(): Boolean {
        return prefs.getBoolean("welcome_shown", false)
    }

    fun setWelcomeShown(shown: Boolean) {
        prefs.edit().putBoolean("welcome_shown", shown).apply()
    }

    fun loadPlaybackSpeed(): Float {
        return prefs.getFloat("playback_speed", 1.0f)
    }

    /**
     * The flow is updated before the write, so collectors see the new speed even if commit returns
     * false. commit blocks the calling thread until the value is written, and the log then reads
     * it back from storage.
     */
    fun setPlaybackSpeed(speed: Float) {
        Log.d(TAG, "Setting playback speed: $speed")
        _playbackSpeed.value = speed

        val result = prefs.edit()
            .putFloat("playback_speed", speed)
            .commit()
        Log.d(TAG, "Playback speed saved: $result, current value: ${loadPlaybackSpeed()}")
    }

    fun loadDefaultQuality(): String {
        // getString is declared nullable, so the elvis operator guarantees a non-null result by
        // falling back to the same default.
        return prefs.getString("default_quality", "auto") ?: "auto"
    }

    fun setDefaultQuality(quality: String) {
        Log.d(TAG, "Setting default quality: $quality")
        _defaultQuality.value = quality

        val result = prefs.edit()
            .putString("default_quality", quality)
            .commit()
        Log.d(TAG, "Default quality saved: $result")
    }

    fun loadAutoPlay(): Boolean {
        return prefs.getBoolean("auto_play", true)
    }

    fun setAutoPlay(enabled: Boolean) {
        Log.d(TAG, "Setting auto play: $enabled")
        _autoPlay.value = enabled

        val result = prefs.edit()
            .putBoolean("auto_play", enabled)
            .commit()
        // Like the other logging setters, this reads the value back through its load function,
        // which returns the in-memory value just committed.
        Log.d(TAG, "Auto play saved: $result, current value: ${loadAutoPlay()}")
    }

    fun loadAutoPlayNext(): Boolean {
        return prefs.getBoolean("auto_play_next", true)
    }

    fun setAutoPlayNext(enabled: Boolean) {
        Log.d(TAG, "Setting auto play next: $enabled")
        _autoPlayNext.value = enabled

        val result = prefs.edit()
            .putBoolean("auto_play_next", enabled)
            .commit()
        Log.d(TAG, "Auto play next saved: $result, current value: ${loadAutoPlayNext()}")
    }

    fun loadAutoPlayNextDelay(): Int {
        // Defaults to 5 when nothing is stored. No range is enforced, so a zero or negative delay
        // passed to the setter is stored as given.
        return prefs.getInt("auto_play_next_delay", 5)
    }

    fun setAutoPlayNextDelay(seconds: Int) {
        Log.d(TAG, "Setting auto play next delay: $seconds")
        _autoPlayNextDelay.value = seconds

        val result = prefs.edit()
            .putInt("auto_play_next_delay", seconds)
            .commit()
        Log.d(TAG, "Auto play next delay saved: $result, current value: ${loadAutoPlayNextDelay()}")
    }

    fun loadSeekInterval(): Int {
        // Defaults to 15 when unset. The setter stores any Int unchanged.
        return prefs.getInt("seek_interval", 15)
    }

    fun setSeekInterval(seconds: Int) {
        Log.d(TAG, "Setting seek interval: $seconds")
        _seekInterval.value = seconds

        val result = prefs.edit()
            .putInt("seek_interval", seconds)
            .commit()
        Log.d(TAG, "Seek interval saved: $result, current value: ${loadSeekInterval()}")
    }

    fun loadSwipeGesturesEnabled(): Boolean {
        return prefs.getBoolean("swipe_gestures_enabled", true)
    }

    fun setSwipeGesturesEnabled(enabled: Boolean) {
        Log.d(TAG, "Setting swipe gestures: $enabled")
        _swipeGesturesEnabled.value = enabled

        val result = prefs.edit()
            .putBoolean("swipe_gestures_enabled", enabled)
            .commit()
        Log.d(TAG, "Swipe gestures saved: $result, current value: ${loadSwipeGesturesEnabled()}")
    }

    fun loadDownloadPath(): String {
        // The default is computed on every call and never saved. Until a path is set, the result
        // follows the public Downloads directory plus "Fenvinia".
        val defaultPath = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "Fenvinia"
        ).absolutePath
        // A saved path always wins. The computed default applies only while the key is absent.
        val path = prefs.getString("download_path", defaultPath) ?: defaultPath
        // This log also runs once during construction, because the downloadPath flow is seeded by
        // this function.
        Log.d(TAG, "getDownloadPath - default: $defaultPath, saved: $path")
        return path
    }

    fun setDownloadPath(path: String) {
        Log.d(TAG, "setDownloadPath - new path: $path")
        _downloadPath.value = path

        // The commit result is discarded here, so a failed write goes unreported while the flow
        // already holds the new path.
        prefs.edit()
            .putString("download_path", path)
            .commit()
    }

    fun loadDownloadOnlyWifi(): Boolean {
        return prefs.getBoolean("download_only_wifi", true)
    }

    fun setDownloadOnlyWifi(enabled: Boolean) {
        _downloadOnlyWifi.value = enabled

        prefs.edit()
            .putBoolean("download_only_wifi", enabled)
            .commit()
    }

    fun loadThemeMode(): String {
        return prefs.getString("theme_mode", "system") ?: "system"
    }

    fun setThemeMode(mode: String) {
        Log.d(TAG, "Setting theme mode: $mode")
        _themeMode.value = mode

        val result = prefs.edit()
            .putString("theme_mode", mode)
            .commit()
        Log.d(TAG, "Theme mode saved: $result, current value: ${loadThemeMode()}")
    }

    fun loadNotificationsEnabled(): Boolean {
        return prefs.getBoolean("notifications_enabled", true)
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        _notificationsEnabled.value = enabled

        prefs.edit()
            .putBoolean("notifications_enabled", enabled)
            .commit()
    }

    fun loadAnalyticsDisabled(): Boolean {
        // The default is true, so a fresh install reads as analytics disabled.
        return prefs.getBoolean("analytics_disabled", true)
    }

    /**
     * Unlike most setters, this one writes with apply before updating the flow. apply returns at
     * once, and the shared in-memory map already holds the new value, so an immediate load sees
     * it.
     */
    fun setAnalyticsDisabled(disabled: Boolean) {
        prefs.edit().putBoolean("analytics_disabled", disabled).apply()
        _analyticsDisabled.value = disabled
    }

    fun getYandexGPTAPIKey(): String {
        return prefs.getString("yandexgpt_api_key", "") ?: ""
    }

    fun setYandexGPTAPIKey(key: String) {
        // Only the commit result is logged at the end, never the key's value.
        Log.d(TAG, "Setting Yandex GPT API Key")
        _yandexGptApiKey.value = key

        val result = prefs.edit()
            .putString("yandexgpt_api_key", key)
            .commit()
        Log.d(TAG, "Yandex GPT API Key saved: $result")
    }


    fun loadUseExternalPlayer(): Boolean {
        return prefs.getBoolean("use_external_player", false)
    }

    fun setUseExternalPlayer(enabled: Boolean) {
        Log.d(TAG, "Setting use external player: $enabled")
        _useExternalPlayer.value = enabled

        prefs.edit()
            .putBoolean("use_external_player", enabled)
            .commit()
    }

    fun loadSubtitlesEnabled(): Boolean {
        return prefs.getBoolean("subtitles_enabled", true)
    }

    /**
     * This follows the flow-then-commit order, and the commit result is ignored.
     */
    fun setSubtitlesEnabled(enabled: Boolean) {
        _subtitlesEnabled.value = enabled

        prefs.edit()
            .putBoolean("subtitles_enabled", enabled)
            .commit()
    }

    fun loadProxyType(): String {
        return prefs.getString("proxy_type", "none") ?: "none"
    }

    /**
     * The proxy setters use apply, so the disk write happens in the background and gives no
     * success result. The flow still changes at once.
     */
    fun setProxyType(type: String) {
        _proxyType.value = type
        prefs.edit().putString("proxy_type", type).apply()
    }

    fun loadCustomProxyHost(): String {
        return prefs.getString("custom_proxy_host", "") ?: ""
    }

    fun setCustomProxyHost(host: String) {
        _customProxyHost.value = host
        prefs.edit().putString("custom_proxy_host", host).apply()
    }

    fun loadCustomProxyPort(): Int {
        // 0 is returned when no port has been set. The setter enforces no range and stores any Int
        // it receives.
        return prefs.getInt("custom_proxy_port", 0)
    }

    fun setCustomProxyPort(port: Int) {
        _customProxyPort.value = port
        prefs.edit().putInt("custom_proxy_port", port).apply()
    }

    fun loadProxyUsername(): String {
        return prefs.getString("proxy_username", "") ?: ""
    }

    fun setProxyUsername(username: String) {
        _proxyUsername.value = username
        prefs.edit().putString("proxy_username", username).apply()
    }

    fun loadProxyPassword(): String {
        return prefs.getString("proxy_password", "") ?: ""
    }

    fun setProxyPassword(password: String) {
        _proxyPassword.value = password
        prefs.edit().putString("proxy_password", password).apply()
    }

    fun loadSelectedSubtitleId(): Long? {
        // contains is checked first because getLong needs a fallback value. Without the check, an
        // absent key and a stored 0 would both give 0. For example, a fresh install gives null,
        // while a saved 0 gives 0.
        return if (prefs.contains("selected_subtitle_id")) {
            prefs.getLong("selected_subtitle_id", 0)
        } else {
            null
        }
    }

    /**
     * A null argument removes the key instead of storing a marker. That removal is what makes
     * loadSelectedSubtitleId return null again.
     */
    fun setSelectedSubtitleId(subId: Long?) {
        _selectedSubtitleId.value = subId
        if (subId != null) {
            prefs.edit().putLong("selected_subtitle_id", subId).commit()
        } else {
            prefs.edit().remove("selected_subtitle_id").commit()
        }
    }

    // Subtitle styling
    fun getSubtitleFontSize(): Int {
        // The styling values have no flows, so callers must read again after a set to see a
        // change. Font size defaults to 16.
        return prefs.getInt("subtitle_font_size", 16)
    }

    fun setSubtitleFontSize(size: Int) {
        prefs.edit().putInt("subtitle_font_size", size).apply()
    }

    fun getSubtitleTextColor(): String {
        // Colors are stored and returned as plain strings, with no parsing or validation here. The
        // text color defaults to "#FFFFFF".
        return prefs.getString("subtitle_text_color", "#FFFFFF") ?: "#FFFFFF"
    }

    fun setSubtitleTextColor(color: String) {
        prefs.edit().putString("subtitle_text_color", color).apply()
    }

    fun getSubtitleBackgroundColor(): String {
        return prefs.getString("subtitle_background_color", "#000000") ?: "#000000"
    }

    fun setSubtitleBackgroundColor(color: String) {
        prefs.edit().putString("subtitle_background_color", color).apply()
    }

    fun getSubtitleBackgroundOpacity(): Int {
        // Defaults to 80. The setter does no clamping, so values outside any expected range are
        // stored as passed.
        return prefs.getInt("subtitle_background_opacity", 80)
    }

    fun setSubtitleBackgroundOpacity(opacity: Int) {
        prefs.edit().putInt("subtitle_background_opacity", opacity).apply()
    }

    fun loadShowPublishDate(): Boolean {
        return prefs.getBoolean("show_publish_date", true)
    }

    fun setShowPublishDate(enabled: Boolean) {
        _showPublishDate.value = enabled
        prefs.edit().putBoolean("show_publish_date", enabled).apply()
    }

    fun loadNotificationCheckEnabled(): Boolean {
        // This check is off by default, like SponsorBlock and the external player.
        return prefs.getBoolean("notification_check_enabled", false)
    }

    fun setNotificationCheckEnabled(enabled: Boolean) {
        Log.d(TAG, "Setting notification check enabled: $enabled")
        _notificationCheckEnabled.value = enabled
        val result = prefs.edit()
            .putBoolean("notification_check_enabled", enabled)
            .commit()
        Log.d(TAG, "Notification check enabled saved: $result")
    }

    fun loadNotificationCheckInterval(): Int {
        val interval = prefs.getInt("notification_check_interval", 60)
        // Stored values below 15 are raised on read. For example, a stored 10 yields 15, while the
        // default of 60 passes through unchanged.
        return interval.coerceAtLeast(15)
    }

    fun setNotificationCheckInterval(minutes: Int) {
        // The value is clamped before both the flow and storage are written, so the two agree.
        // Passing 5 emits and stores 15, while passing 30 stays 30.
        val interval = minutes.coerceAtLeast(15)
        Log.d(TAG, "Setting notification check interval: $interval minutes")
        _notificationCheckInterval.value = interval
        val result = prefs.edit()
            .putInt("notification_check_interval", interval)
            .commit()
        Log.d(TAG, "Notification check interval saved: $result")
    }

    fun loadSponsorBlockEnabled(): Boolean {
        return prefs.getBoolean("sponsorblock_enabled", false)
    }

    fun setSponsorBlockEnabled(enabled: Boolean) {
        Log.d(TAG, "Setting SponsorBlock enabled: $enabled")
        _sponsorBlockEnabled.value = enabled
        // This setter uses commit and logs whether the write succeeded. The flow is already
        // updated either way.
        val result = prefs.edit()
            .putBoolean("sponsorblock_enabled", enabled)
            .commit()
        Log.d(TAG, "SponsorBlock enabled saved: $result")
    }
    companion object {
        private const val TAG = "AppPreferences"

        @Volatile
        private var INSTANCE: AppPreferences? = null

        fun getInstance(context: Context): AppPreferences {
            // This uses double-checked locking. The fast path returns an existing instance without
            // taking the lock. Inside the lock, the null check repeats because another thread may
            // have created the instance while this one waited. The application context is stored
            // so the singleton does not keep a caller's Activity alive. Calling the constructor
            // directly creates a separate instance whose flows do not see this one's updates.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppPreferences(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
