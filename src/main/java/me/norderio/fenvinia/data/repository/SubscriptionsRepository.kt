/*
 * Records which channel ids the user follows as boolean keys in a private SharedPreferences file.
 * Only true is ever written, because unsubscribing removes the key, so the presence of a prefixed
 * key is the subscription.
 */
package me.norderio.fenvinia.data.repository

import android.content.Context
import android.content.SharedPreferences

class SubscriptionsRepository(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "subscriptions",
        Context.MODE_PRIVATE
    )

    companion object {
        private const val KEY_PREFIX_SUBSCRIPTION = "sub_"
    }

    fun saveSubscription(channelId: Long, isSubscribed: Boolean) {
        prefs.edit().apply {
            if (isSubscribed) {
                putBoolean(KEY_PREFIX_SUBSCRIPTION + channelId, true)
            } else {
                remove(KEY_PREFIX_SUBSCRIPTION + channelId)
            }
            apply()
        }
    }

    fun isSubscribed(channelId: Long): Boolean {
        // A missing key reads as false, so a removed subscription and a channel never seen look
        // the same.
        return prefs.getBoolean(KEY_PREFIX_SUBSCRIPTION + channelId, false)
    }

    /**
     * Синхронизирует подписки с переданным списком
     * Использует точное совпадение: удаляет старые подписки и устанавливает только переданные
     */
    fun syncSubscriptions(channelIds: List<Long>) {
        prefs.edit().apply {
            // Удаляем все старые подписки
            val keysToRemove = prefs.all.keys.filter { it.startsWith(KEY_PREFIX_SUBSCRIPTION) }
            keysToRemove.forEach { remove(it) }
            // Устанавливаем переданные подписки
            channelIds.forEach { channelId ->
                putBoolean(KEY_PREFIX_SUBSCRIPTION + channelId, true)
            }
            apply()
        }
    }
}
