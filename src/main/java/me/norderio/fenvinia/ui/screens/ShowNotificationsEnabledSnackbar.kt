/*
 * Suspends until the snackbar saying notification checks are turned on is dismissed or times out.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showNotificationsEnabledSnackbar(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Проверка уведомлений включена")
}
