/*
 * Shows a fixed success snackbar and suspends until it is dismissed.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAuthSuccessSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        message = "Устройство успешно авторизовано!"
    )
}
