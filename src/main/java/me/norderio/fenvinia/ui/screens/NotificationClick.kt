/*
 * Wraps one notification as a no-argument click handler that forwards the notification's target id
 * to the video callback.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Notification

@Suppress("FunctionName")
internal class NotificationClick(
    private val notification: Notification,
    private val onVideoClick: (id: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Notifications without a target are not clickable.
        if (notification.targetId.isNotEmpty()) {
            onVideoClick(notification.targetId)
        }
    }
}
