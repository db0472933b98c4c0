/*
 * Renders the logout confirm button. A tap launches one coroutine on the caller's scope that logs
 * out through the view model, runs ClearWebViewCacheAction with that coroutine's scope, drops the
 * API service's cached cookies, and then closes the dialog and shows a snackbar, in that order.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.api.RutubeCookiesStorage
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

internal class SettingsLogoutButton(
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val showLogoutDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                scope.launch {
                    authViewModel.logout()
                    ClearWebViewCacheAction(context)(this)
                    // Any exception from the reflection or the cache call is swallowed, so the
                    // dialog still closes and the snackbar still shows.
                    try {
                        // Reach the private cookie storage of the API service to drop its cached cookies
                        val rutubeApi = RutubeApiService(context)
                        val cookiesStorageField =
                            rutubeApi::class.java.getDeclaredField("cookiesStorage")
                        cookiesStorageField?.isAccessible = true
                        // If the field holds some other type, as? yields null and invalidateCache
                        // is skipped.
                        val cookiesStorage =
                            cookiesStorageField?.get(rutubeApi) as? RutubeCookiesStorage
                        cookiesStorage?.invalidateCache()
                    } catch (_: Exception) {
                    }
                    showLogoutDialog.value = false
                    // showSnackbar suspends until the snackbar is dismissed or times out, so the
                    // log line runs after that.
                    snackbarHostState.showSnackbar(
                        message = "Вы успешно вышли из аккаунта и данные были очищены"
                    )
                    Log.d("SettingsScreen", "User logged out successfully")
                }
            }
        ) {
            Text("Выйти")
        }
    }
}
