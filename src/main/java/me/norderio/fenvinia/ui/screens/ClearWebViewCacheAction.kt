package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.webkit.WebStorage
import android.webkit.WebView

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope

/**
 * Clears WebView cache and web storage data.
 */
internal class ClearWebViewCacheAction(
    private val context: Context
) {
    /**
     * The scope is unused and nothing suspends, so this runs on the caller's thread. Constructing
     * a WebView requires the main thread.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        try {
            // Create temporary WebView instance to access cache clearing API, then free it.
            WebView(context).apply { clearCache(true) }.destroy()

            // Clear web storage data.
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            // Errors are only logged, so the caller cannot tell whether clearing succeeded.
            SentryLogcatAdapter.e("SettingsScreen", "Failed to clear WebView cache", e)
        }
    }
}
