/*
 * Wraps the main settings section in a card for one lazy list item. It stores the view model,
 * context, UI state, a coroutine scope, snackbar host state and two boolean MutableState flags.
 * invoke forwards all of them unchanged to settingsContent inside SettingsCard.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * Wrapper for the main card of settings screen.
 */
internal class SettingsMainCardItem(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val uiState: State<SettingsUiState>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val showDebugNotificationButton: MutableState<Boolean>,
    private val isCheckingNotifications: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsCard {
            // settingsContent returns something that the trailing () calls at once. The two
            // MutableState flags are shared, so writes made there reach the holder that created
            // them.
            settingsContent(
                viewModel = viewModel,
                context = context,
                uiState = uiState,
                scope = scope,
                snackbarHostState = snackbarHostState,
                showDebugNotificationButton = showDebugNotificationButton,
                isCheckingNotifications = isCheckingNotifications
            )()
        }
    }
}
