/*
 * Fetches the first page of notifications from the API and sums up at most five of them in a
 * snackbar message. When the page has any results, it also posts a system notification built from
 * the first one. That notification opens MainActivity with the item's targetId as the video_id
 * extra. It shows the thumbnail as a big picture when the image downloads off the caller's thread,
 * and falls back to big text otherwise. The caller's isCheckingNotifications flag is reset in
 * finally, so it returns to false on success, on API failure or on a thrown exception.
 */
package me.norderio.fenvinia.ui.screens

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.norderio.fenvinia.MainActivity
import me.norderio.fenvinia.R
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.service.NotificationCheckWorker

internal suspend fun sendTestNotification(
    context: Context,
    snackbarHostState: SnackbarHostState,
    isCheckingNotifications: MutableState<Boolean>
) {
    try {
        val apiService = RutubeApiService(context)
        // Only page 1 is requested, so the total shown is the size of this page's results, while
        // the unread count is taken from the response as given.
        apiService.getNotifications(1).onSuccess { response ->
            val recentNotifications = response.results.take(5)
            // Each line is a check mark for a read item or a dot for an unread one, followed by
            // the video name or a fixed fallback label.
            val notificationsList = recentNotifications.joinToString("\n") { n ->
                val readStatus = if (n.wasRead) "✓" else "●"
                "$readStatus ${n.targetData.videoName ?: "Без названия"}"
            }

            val message = buildString {
                append("Всего: ${response.results.size}, непрочитанных: ${response.unreadCount}\n\n")
                if (recentNotifications.isNotEmpty()) {
                    append("Последние 5:\n")
                    append(notificationsList)
                } else {
                    append("Нет уведомлений")
                }
            }

            // With an empty page no system notification is posted and only the snackbar appears.
            if (response.results.isNotEmpty()) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "fenvinia_new_videos"

                // Channels exist only from API 26, and creating a channel with an existing id just
                // updates its name and description, so this may run on every call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        channelId,
                        "Новые видео",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        description = "Уведомления о новых видео от подписок"
                    }
                    notificationManager.createNotificationChannel(channel)
                }

                val firstNotification = response.results.firstOrNull()
                val videoId = firstNotification?.targetId
                Log.d("SettingsScreen", "Test notification: videoId=$videoId")

                val intent = Intent(context, MainActivity::class.java).apply {
                    // When the first item has no targetId, the intent carries no video_id extra.
                    videoId?.let { putExtra("video_id", it) }
                    // NEW_TASK is needed when the context is not an Activity, and CLEAR_TOP reuses
                    // an existing MainActivity instead of stacking another one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The current time truncated to Int is the request code, so successive tests get
                // separate PendingIntents instead of replacing one another's extras under
                // FLAG_UPDATE_CURRENT.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val channelName = firstNotification?.targetData?.name ?: "Канал"
                // The text falls back from videoName to title and then to a fixed label.
                val videoTitle =
                    firstNotification?.targetData?.videoName ?: firstNotification?.targetData?.title
                    ?: "новое видео"
                val notificationTitle = "Тест: Новое видео на $channelName"

                val builder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(notificationTitle)
                    .setContentText(videoTitle)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)

                val thumbnailUrl = firstNotification?.targetData?.videoThumbnail
                if (thumbnailUrl != null) {
                    try {
                        // The download runs on the IO dispatcher so the network call stays off the
                        // caller's thread.
                        val bitmap = withContext(Dispatchers.IO) {
                            fetchThumbnailBitmap(thumbnailUrl)
                        }

                        if (bitmap != null) {
                            // The bitmap serves as the collapsed large icon. Passing null to
                            // bigLargeIcon hides that icon when expanded so the image is not shown
                            // twice, and the cast selects the Bitmap overload.
                            builder.setLargeIcon(bitmap)
                                .setStyle(
                                    NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .bigLargeIcon(null as Bitmap?)
                                )
                        } else {
                            builder.setStyle(
                                NotificationCompat.BigTextStyle()
                                    .bigText(videoTitle)
                            )
                        }
                    } catch (_: Exception) {
                        // Fall back to a text-only notification if the thumbnail can't be used
                        builder.setStyle(
                            NotificationCompat.BigTextStyle()
                                .bigText(videoTitle)
                        )
                    }
                } else {
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(videoTitle)
                    )
                }

                // Any notification already posted under the worker's NOTIFICATION_ID is replaced
                // by this one.
                notificationManager.notify(NotificationCheckWorker.NOTIFICATION_ID, builder.build())
            }

            // showSnackbar suspends until the snackbar is dismissed, so the flag is reset only
            // after that.
            snackbarHostState.showSnackbar(message)
        }.onFailure { error ->
            snackbarHostState.showSnackbar("Ошибка: ${error.message}")
        }
    } finally {
        isCheckingNotifications.value = false
    }
}
