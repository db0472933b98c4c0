/*
 * Clears the image loader's disk and memory caches, then deletes the app's cache directory,
 * showing a short toast after each step. Any exception is logged and reported with an error toast.
 * The caller's progress flag is reset at the end either way.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import coil.imageLoader
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearCache(
    context: Context,
    isClearingCache: MutableState<Boolean>
) {
    try {
        // The app's own loader, whose memory cache holds the pictures on screen
        val loader = context.imageLoader
        // Safe calls skip any cache the loader has no instance of.
        loader.diskCache?.clear()
        loader.memoryCache?.clear()
        // Toasts are created on the main thread, so each one switches to Dispatchers.Main.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Кеш изображений очищен",
                Toast.LENGTH_SHORT
            ).show()
        }
        val cacheDir = context.cacheDir
        // Removes the directory itself as well as its contents.
        cacheDir.deleteRecursively()
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Кеш очищен",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        // Any exception here skips the remaining steps, but earlier toasts have already been
        // shown.
        SentryLogcatAdapter.e("SettingsScreen", "Failed to clear cache", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Ошибка при очистке кеша",
                Toast.LENGTH_SHORT
            ).show()
        }
    } finally {
        // Reset the progress flag whether clearing succeeded or not
        isClearingCache.value = false
    }
}
