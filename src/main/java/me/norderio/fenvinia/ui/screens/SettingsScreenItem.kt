/*
 * Renders the account block of a settings list by switching on the current authentication state.
 * When signed in it shows a user card and two actions that only flip caller-owned MutableState
 * flags, so opening the device-login and logout dialogs is left to the caller. When signed out it
 * offers one login entry, which either hands off to an injected callback and re-checks auth status
 * afterwards, or launches a web-view login activity through the supplied launcher. While loading
 * it shows a spinner.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.data.models.UserInfo
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

/** Account section of the settings list: user card, device login and logout, or a login entry. */
@Composable
internal fun LazyItemScope.SettingsScreenItem(
    onLoginRequest: ((onComplete: () -> Unit) -> Unit)?,
    authViewModel: AuthViewModel,
    context: Context,
    loginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    authState: State<AuthViewModel.AuthState>,
    userInfo: State<UserInfo?>,
    showDeviceAuthDialog: MutableState<Boolean>,
    showLogoutDialog: MutableState<Boolean>
) {
    SettingsCard {
        Column (
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SectionHeader(
                title = "Аккаунт",
                icon = Icons.Outlined.Person
            )

            // Reading authState.value here makes this composable recompose whenever the auth state
            // changes. Any state not matched below falls to the empty else branch, so only the
            // section header is drawn.
            when (authState.value) {
                is AuthViewModel.AuthState.Authenticated -> {
                    // Карточка с информацией о пользователе
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        // The State object itself is passed on rather than its current value.
                        AccountSurfaceContent(userInfo)
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    // This click lambda is remembered with no keys, so one instance is kept for
                    // the life of this item. It captures the showDeviceAuthDialog object, so it
                    // only stays correct while the caller keeps passing the same MutableState.
                    SettingItem(
                        icon = Icons.Outlined.Devices,
                        title = "Войти на устройстве",
                        subtitle = "Введите код с другого устройства (TV, приставка)",
                        onClick = remember { { showDeviceAuthDialog.value = true } }
                    )
                    HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                    // Like the device item, this only raises a flag the caller owns. No logout
                    // happens in this function, and the lambda is likewise remembered without
                    // keys.
                    SettingItem(
                        icon = Icons.Outlined.Logout,
                        title = "Выйти из аккаунта",
                        subtitle = "Удалить данные авторизации",
                        onClick = remember { { showLogoutDialog.value = true } },
                        iconTint = MaterialTheme.colorScheme.error,
                        titleColor = MaterialTheme.colorScheme.error
                    )
                }
                is AuthViewModel.AuthState.Unauthenticated -> {
                    SettingItem(
                        icon = Icons.Outlined.Login,
                        title = "Войти в аккаунт",
                        subtitle = "Получите доступ к подпискам и истории",
                        onClick = remember(onLoginRequest, authViewModel, context, loginLauncher) { {
                            // A non-null onLoginRequest always takes priority over the activity.
                            // Its completion callback calls checkAuthStatus so the view model can
                            // re-check auth status once the external login flow finishes.
                            if (onLoginRequest != null) {
                                onLoginRequest {
                                    authViewModel.checkAuthStatus()
                                }
                            } else {
                                // This is the fallback path. The activity's result is delivered to
                                // whatever callback the caller registered on loginLauncher, not to
                                // this function.
                                val intent = Intent(context, LoginWebViewActivity::class.java)
                                loginLauncher.launch(intent)
                            }
                        } }
                    )
                }
                is AuthViewModel.AuthState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                else -> {}
            }
        }
    }
}
