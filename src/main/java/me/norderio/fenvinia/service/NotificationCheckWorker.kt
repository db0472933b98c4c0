/*
 * Polls the notifications endpoint in the background through WorkManager and posts one system
 * notification when the unread count rises. The companion schedules, cancels and queries the
 * unique periodic work, and also offers checkNow for an immediate check. doWork and checkNow both
 * build the notification through showNotification, which may fetch a thumbnail over the network.
 * The last unread count that was notified is kept in its own SharedPreferences file, and doWork
 * compares each new count against it.
 */
package me.norderio.fenvinia.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.norderio.fenvinia.MainActivity
import me.norderio.fenvinia.R
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.Notification
import me.norderio.fenvinia.data.preferences.AppPreferences

class NotificationCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Read on every run to decide whether the check should happen at all.
     */
    private val preferences = AppPreferences.getInstance(context)
    private val apiService = RutubeApiService(context)

    companion object {
        private const val TAG = "NotificationCheckWorker"
        private const val WORK_NAME = "notification_check_work"
        // A separate preferences file, written only by this worker, holding the count used to
        // detect increases.
        private const val PREFS_NAME = "notification_prefs"
        private const val KEY_LAST_COUNT = "last_notification_count"
        private const val CHANNEL_ID = "fenvinia_new_videos"
        // Every notification reuses this id, so a newer one replaces the previous one in the shade
        // instead of stacking.
        internal const val NOTIFICATION_ID = 1001

        /**
         * Запускает периодическую проверку уведомлений
         */
        fun schedule(context: Context, intervalMinutes: Int) {
            // WorkManager does not run periodic work more often than every 15 minutes, so smaller
            // values are raised; for example, 5 becomes 15 and 30 stays 30.
            val effectiveInterval = if (intervalMinutes < 15) 15 else intervalMinutes
            
            Log.d(TAG, "Scheduling notification check every $effectiveInterval minutes")

            val workRequest = PeriodicWorkRequestBuilder<NotificationCheckWorker>(
                effectiveInterval.toLong(),
                TimeUnit.MINUTES
            )
                .build()

            // With UPDATE, calling schedule again changes the existing unique work instead of
            // adding a second job.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    workRequest
                )
        }

        /**
         * Отменяет периодическую проверку
         */
        fun cancel(context: Context) {
            Log.d(TAG, "Canceling notification check")
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        /**
         * Проверяет запланирована ли работа
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun isScheduled(context: Context): Boolean {
            // get() blocks the calling thread until WorkManager answers.
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(WORK_NAME)
                .get()
            
            // Enqueued, running and blocked states all count as scheduled; succeeded, failed and
            // cancelled do not.
            return workInfos.any { !it.state.isFinished }
        }

        /**
         * Проверяет уведомления сейчас, без расписания: возвращает непрочитанные и показывает о них
         * системное уведомление.
         */
        suspend fun checkNow(context: Context): List<Notification> = withContext(Dispatchers.IO) {
            // getOrThrow passes an API failure to the caller as an exception instead of an empty
            // list.
            val response = RutubeApiService(context).getNotifications(page = 1).getOrThrow()
            // Only the first page is checked, and unread items are picked by their own wasRead
            // flag rather than by the response's unreadCount.
            val unread = response.results.filter { !it.wasRead }
            // Unlike doWork, this does not check the enabled flags or the stored count, so it
            // posts whenever any unread item exists.
            if (unread.isNotEmpty()) showNotification(context.applicationContext, unread.size, unread.first())
            unread
        }

        private fun showNotification(applicationContext: Context, unreadCount: Int, latestNotification: Notification?) {
            Log.d(TAG, "Attempting to show notification: unreadCount=$unreadCount")

            val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Создаем канал для Android 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists adds no new channel, so running this
                // on every call is harmless.
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Новые видео",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Уведомления о новых видео от подписок"
                }
                notificationManager.createNotificationChannel(channel)
                Log.d(TAG, "Notification channel created")
            }

            // Извлекаем ID видео из target_id
            val videoId = latestNotification?.targetId
            Log.d(TAG, "Video ID from targetId: $videoId")

            // Создаем Intent для открытия приложения
            val intent = Intent(applicationContext, MainActivity::class.java).apply {
                if (videoId != null) {
                    // The extra is added only when there is a target id, so a tap without one just
                    // opens the app.
                    putExtra("video_id", videoId)
                }
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // The request code comes from the current time, so each call gets a new PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Формируем текст уведомления
            val channelName = latestNotification?.targetData?.name ?: "Канал"
            // The text falls back from the video name to the title, then to a fixed phrase when
            // there is no notification or no target data.
            val videoTitle = latestNotification?.targetData?.videoName 
                ?: latestNotification?.targetData?.title 
                ?: "новое видео"

            // A count of 1 names the channel, while a count of 3, for example, shows only the
            // number.
            val title = if (unreadCount == 1) {
                "Новое видео на $channelName"
            } else {
                "Новых видео: $unreadCount"
            }

            Log.d(TAG, "Building notification: title='$title', text='$videoTitle', videoId='$videoId'")

            // Создаем уведомление
            val notificationBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(videoTitle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // Добавляем big picture если есть превью
            val thumbnailUrl = latestNotification?.targetData?.videoThumbnail
            // The thumbnail is downloaded on the calling thread; both callers run on the IO
            // dispatcher.
            if (thumbnailUrl != null) {
                try {
                    val bitmap = loadBitmapFromUrl(thumbnailUrl)
                    if (bitmap != null) {
                        // Passing null to bigLargeIcon hides the large icon while the notification
                        // is expanded, so the picture is not shown twice.
                        notificationBuilder
                            .setLargeIcon(bitmap)
                            .setStyle(NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null as Bitmap?))
                    
                        Log.d(TAG, "Added thumbnail to notification")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to load thumbnail", e)
                    // Используем BigTextStyle вместо BigPicture
                    notificationBuilder.setStyle(NotificationCompat.BigTextStyle()
                        .bigText(videoTitle))
                }
            } else {
                // Используем BigTextStyle для текста
                notificationBuilder.setStyle(NotificationCompat.BigTextStyle()
                    .bigText(videoTitle))
            }

            // Показываем уведомление
            val notification = notificationBuilder.build()
            notificationManager.notify(NOTIFICATION_ID, notification)
        
            Log.d(TAG, "Notification shown successfully: $title - $videoTitle")
        }

        // Returns null on any connection or read error, and BitmapFactory also returns null when
        // the bytes are not an image.
        private fun loadBitmapFromUrl(url: String): Bitmap? {
            return try {
                val connection = URL(url).openConnection()
                connection.doInput = true
                connection.connect()
                connection.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading bitmap from URL: $url", e)
                null
            }
        }
    }

    /**
     * The worker's result decides what WorkManager does next: success waits for the next period,
     * retry reschedules with backoff, and failure ends this run.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Starting notification check...")

            // Проверяем включены ли уведомления
            if (!preferences.loadNotificationCheckEnabled() || !preferences.loadNotificationsEnabled()) {
                // Both flags must be on; returning success here keeps the periodic schedule in
                // place.
                Log.d(TAG, "Notifications disabled, skipping check")
                return@withContext Result.success()
            }

            // Получаем количество непрочитанных уведомлений
            val result = apiService.getNotifications(page = 1)
            
            // A failed request returns retry, while an unexpected exception reaches the outer
            // catch and returns failure.
            result.fold(
                onSuccess = { response ->
                    Log.d(TAG, "Got ${response.unreadCount} unread notifications")

                    if (response.unreadCount > 0) {
                        // A notification is posted only when the count exceeds the stored one; for
                        // example, a stored 2 and 5 unread post a notification and store 5, while
                        // a later 5 posts nothing.
                        val lastCount = getLastNotificationCount()
                        
                        // Показываем уведомление если количество увеличилось
                        if (response.unreadCount > lastCount) {
                            // An empty results list gives null, and showNotification then uses its
                            // fallback texts.
                            val latestNotification = response.results.firstOrNull()
                            showNotification(applicationContext, response.unreadCount, latestNotification)
                            // The count is saved only after a notification is posted; otherwise it
                            // is reset only when nothing is unread.
                            saveLastNotificationCount(response.unreadCount)
                        }
                    } else {
                        // Сбрасываем счетчик
                        saveLastNotificationCount(0)
                    }

                    Result.success()
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to check notifications", error)
                    Result.retry()
                }
            )
        } catch (e: Exception) {
            // Any exception thrown during the run ends it with failure instead of retry.
            Log.e(TAG, "Error in notification check", e)
            Result.failure()
        }
    }

    /**
     * Returns 0 until a count is first saved, so the first positive unread count always posts a
     * notification.
     */
    private fun getLastNotificationCount(): Int {
        return applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_COUNT, 0)
    }

    private fun saveLastNotificationCount(count: Int) {
        applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_COUNT, count)
            .apply()
    }
}
