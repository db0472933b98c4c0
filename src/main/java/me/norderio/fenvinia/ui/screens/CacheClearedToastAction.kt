package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Shows a toast after cache has been cleared.
 */
internal class CacheClearedToastAction(
    private val context: Context
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        // The scope is ignored. The toast is shown on the calling thread, which needs a Looper.
        Toast.makeText(context, "Кеш очищен", Toast.LENGTH_SHORT).show()
    }
}
