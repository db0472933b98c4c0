package me.norderio.fenvinia

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.util.DebugLogger
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.performance.AppStartMetrics

class FenviniaApplication : Application(), ImageLoaderFactory, Configuration.Provider {
    override fun onCreate() {
        // Must run before super.onCreate so Sentry's start timing covers the whole application
        // startup.
        AppStartMetrics.onApplicationCreate(this)
        super.onCreate()

        initSentry()
        initAppMetrica()
        createNotificationChannels()

        // Marks the end of app start after all SDKs and channels are set up.
        AppStartMetrics.onApplicationPostCreate(this)
    }

    private fun initSentry() {
        SentryAndroid.init(this) { options ->
            // No DSN is set in this build: Sentry refuses the placeholder, and an empty DSN keeps it
            // off until a real one is filled in.
            options.dsn = ""

            options.setDiagnosticLevel(SentryLevel.WARNING)
            options.isEnableAutoSessionTracking = true
            // A session ends after 10 000 ms (10 s) in the background.
            options.sessionTrackingIntervalMillis = 10000
            options.isAnrEnabled = true
            options.environment = "production"
            options.release = "fenvinia@0.0.6b-16"
        }
    }

    private fun initAppMetrica() {
        // No API key is set in this build: AppMetrica refuses a key that is not a UUID, so the
        // placeholder has that form until a real key is filled in.
        val config = AppMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000")
            .withAppVersion("0.0.6b")
            .withLogs()
            .build()

        AppMetrica.activate(this, config)
        AppMetrica.enableActivityAutoTracking(this)
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "download_channel",
                "Загрузки видео",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Уведомления о загрузке видео"
                setShowBadge(false)
            }
            // Re-creating an existing channel id keeps the user's chosen importance.
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCachePolicy(CachePolicy.ENABLED)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(50 * 1024 * 1024L)
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(true)
            .logger(DebugLogger())
            .build()
    }

    // WorkManager starts on first use with this configuration (downloads, the notification check).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
