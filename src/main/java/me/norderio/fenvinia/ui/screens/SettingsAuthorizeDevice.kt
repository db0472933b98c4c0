/*
 * Sends a device code to the API. On success it closes the auth dialog, refreshes the auth status
 * and shows a success snackbar; on failure it shows an error snackbar.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

suspend fun authorizeDevice(
    context: Context,
    code: String,
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    snackbarHostState: SnackbarHostState,
    showDeviceAuthDialog: MutableState<Boolean>
) {
    // A new service is created for each call and closed once the result is handled.
    val apiService = RutubeApiService(context)
    val result = apiService.authorizeDevice(code)
    result.fold(
        onSuccess = {
            scope.launch {
                showAuthSuccessSnackbar(snackbarHostState)
            }
            showDeviceAuthDialog.value = false
            authViewModel.checkAuthStatus()
            Log.d("SettingsScreen", "Device authorized, refreshing auth status")
        },
        onFailure = { error ->
            scope.launch {
                showAuthErrorSnackbar(snackbarHostState, error)
            }
        }
    )
    apiService.close()
}
