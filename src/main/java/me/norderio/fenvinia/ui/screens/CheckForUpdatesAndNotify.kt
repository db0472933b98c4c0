/*
 * Runs the view model's update check, clears the caller's checking flag, then reports the outcome
 * in one snackbar: an offer to download, an up-to-date notice, or an error. It must be called from
 * a coroutine, since the check and each snackbar suspend.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel
import me.norderio.fenvinia.ui.screens.settings.UpdateCheckResult

internal suspend fun checkForUpdatesAndNotify(
    viewModel: SettingsViewModel,
    snackbarHostState: SnackbarHostState,
    context: Context,
    isCheckingUpdates: MutableState<Boolean>,
) {
    // Suspends until the check finishes, so nothing below runs before a result exists.
    val result = viewModel.checkForUpdates()
    // The check is over once the result is known; the snackbar may stay up much longer.
    isCheckingUpdates.value = false
    when (result) {
        is UpdateCheckResult.UpdateAvailable -> {
            val latest = result.latest
            // The version is optional: with version 2.1 the message ends in ": 2.1", and without
            // one it is the bare notice.
            val baseMessage = latest.version?.let { "Доступно обновление: $it" } ?: "Доступно обновление"
            // The direct download link wins, and the alternative link is used only when the
            // download link is null.
            val installUrl = latest.downloadUrl ?: latest.alternativeUrl
            // With neither link there is nothing to open, so the snackbar offers no action and the
            // function returns once it closes.
            if (installUrl == null) {
                snackbarHostState.showSnackbar(
                    message = "$baseMessage (нет ссылки на скачивание)",
                    withDismissAction = true,
                )
                return
            }

            // Suspends until the snackbar is dismissed, times out or has its action tapped, and
            // reports which of these happened.
            val actionResult = snackbarHostState.showSnackbar(
                message = baseMessage,
                actionLabel = "Скачать",
                withDismissAction = true,
                duration = SnackbarDuration.Long,
            )

            // Only a tap on the action opens the link in a viewer.
            if (actionResult == SnackbarResult.ActionPerformed) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(installUrl))
                context.startActivity(intent)
            }
        }

        is UpdateCheckResult.UpToDate -> {
            // Same pattern as the update message: the version is appended only when present.
            val message = result.latest.version?.let { "Обновлений нет. Последняя версия: $it" }
                ?: "Обновлений нет"
            snackbarHostState.showSnackbar(message = message, withDismissAction = true)
        }

        is UpdateCheckResult.Error -> {
            snackbarHostState.showSnackbar(
                message = "Ошибка проверки обновлений: ${result.message}",
                withDismissAction = true,
                duration = SnackbarDuration.Long,
            )
        }
    }
}
