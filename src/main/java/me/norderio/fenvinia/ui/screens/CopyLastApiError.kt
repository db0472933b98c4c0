/*
 * Reads the most recently stored API error (its method, response body and timestamp) from the
 * "api_error_responses" preferences and copies it, under a short header, to the clipboard as plain
 * text. The outcome is reported through a snackbar, and any exception is caught and shown in a
 * snackbar rather than thrown.
 */
package me.norderio.fenvinia.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun copyLastApiError(
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    try {
        val prefs = context.getSharedPreferences("api_error_responses", Context.MODE_PRIVATE)
        val method = prefs.getString("last_error_method", null)
        val response = prefs.getString("last_error_response", null)
        // A missing timestamp defaults to 0, which formats as the epoch start in local time rather
        // than failing.
        val timestamp = prefs.getLong("last_error_timestamp", 0)

        // Both method and response must be stored; the timestamp is not checked.
        if (response != null && method != null) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            val formattedResponse = buildString {
                appendLine("Method: $method")
                appendLine("Timestamp: ${sdf.format(Date(timestamp))}")
                appendLine()
                append(response)
            }
            val clip = ClipData.newPlainText("API Error Response", formattedResponse)
            clipboard.setPrimaryClip(clip)
            // The character count is that of the raw response only, without the header lines;
            // showSnackbar suspends until the snackbar is dismissed.
            snackbarHostState.showSnackbar(
                message = "Ответ скопирован в буфер обмена (${response.length} символов)"
            )
        } else {
            snackbarHostState.showSnackbar(
                message = "Нет сохранённых ошибок"
            )
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(
            message = "Ошибка: ${e.message}"
        )
    }
}
