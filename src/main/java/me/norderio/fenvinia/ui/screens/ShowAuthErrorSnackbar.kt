/*
 * Shows a snackbar with a prefix and the error's message, and a null message appears as "null".
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAuthErrorSnackbar(snackbarHostState: SnackbarHostState, error: Throwable) {
    snackbarHostState.showSnackbar(
        message = "Ошибка: ${error.message}"
    )
}
