/*
 * Renders the button that starts a logs export. A tap marks the export as running, then builds the
 * zip in the caller's coroutine scope. On success it stores the archive Uri, closes the export
 * dialog and offers sharing through a snackbar; on failure it shows an error snackbar. All state
 * comes from caller-owned MutableState objects, so other composables react to these writes.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel
import me.norderio.fenvinia.ui.screens.settings.createLogsZip

@Composable
internal fun SettingsExportLogsButton(
    scope: CoroutineScope,
    viewModel: SettingsViewModel,
    context: Context,
    isExportingLogs: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    lastExportedLogsUri: MutableState<Uri?>,
    showExportLogsDialog: MutableState<Boolean>
) {
    // The button is disabled while isExportingLogs is true, so a second tap cannot start another
    // export before this one ends.
    TextButton(
        onClick = {
            isExportingLogs.value = true
            scope.launch {
                val result = createLogsZip(context, viewModel)
                // The flag is reset before any snackbar, because showSnackbar suspends until the
                // snackbar is dismissed, taps its action or times out. Resetting it later would
                // keep the button disabled that whole time.
                isExportingLogs.value = false
                result.onSuccess { zipUri ->
                    lastExportedLogsUri.value = zipUri
                    // The dialog stays open on failure; only a successful export closes it.
                    showExportLogsDialog.value = false

                    // The snackbar action lets the user share the freshly created archive
                    val snackbarResult = snackbarHostState.showSnackbar(
                        message = "Архив логов создан",
                        actionLabel = "Поделиться",
                        withDismissAction = true,
                        duration = SnackbarDuration.Long
                    )
                    // A dismissal or the Long timeout returns a different result, so the archive
                    // is shared only when the user taps the action.
                    if (snackbarResult == SnackbarResult.ActionPerformed) {
                        shareZip(context, zipUri)
                    }
                }.onFailure { e ->
                    snackbarHostState.showSnackbar(
                        message = "Ошибка экспорта логов: ${e.message ?: "неизвестно"}",
                        withDismissAction = true,
                        duration = SnackbarDuration.Long
                    )
                }
            }
        },
        enabled = !isExportingLogs.value,
        content = { Text("Экспортировать") }
    )
}
