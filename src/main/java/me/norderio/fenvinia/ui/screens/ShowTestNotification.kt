/*
 * Posts a fixed test notification on the channel used for new-video notifications, so the user can
 * check that notifications appear, then confirms with a snackbar. Tapping the notification opens
 * MainActivity. Any exception is reported in a snackbar instead of being thrown.
 */
package me.norderio.fenvinia.ui.screens

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.material3.SnackbarHostState
import androidx.core.app.NotificationCompat
import me.norderio.fenvinia.MainActivity
import me.norderio.fenvinia.R

internal suspend fun showTestNotification(
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    try {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From Android 8.0 a notification needs an existing channel. Re-creating an existing
        // channel id does not reset the importance the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "fenvinia_new_videos",
                "Новые видео",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Уведомления о новых видео от подписок"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing MainActivity forward and drops activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Request code 0 with UPDATE_CURRENT reuses any matching pending intent and replaces its
        // extras; Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The channel id must match the channel created above.
        val notification = NotificationCompat.Builder(context, "fenvinia_new_videos")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Тестовое уведомление")
            .setContentText("Это тестовое уведомление от Fenvinia")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Если вы видите это уведомление, значит уведомления работают!"))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The fixed id 9999 makes repeated tests replace one notification instead of stacking.
        notificationManager.notify(9999, notification)
        snackbarHostState.showSnackbar(
            message = "Тестовое уведомление показано"
        )
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(
            message = "Ошибка: ${e.message}"
        )
    }
}
