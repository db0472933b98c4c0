/*
 * Shows a snackbar announcing that debug features are enabled.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showDebugSnackbar(
    snackbarHostState: SnackbarHostState
) {
    // Suspends until the snackbar is dismissed.
    snackbarHostState.showSnackbar("DEBUG функции активированы")
}
