/*
 * Fills one lazy-list item with a settings card that holds the About section. The shared coroutine
 * scope, view model, context, snackbar host and mutable UI flags are passed through so that
 * section can read and change state owned by the caller.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * As a LazyItemScope extension, this can be called only inside an item block of a lazy list.
 */
@Composable
internal fun LazyItemScope.SettingsItemContent(
    scope: CoroutineScope,
    viewModel: SettingsViewModel,
    context: Context,
    onNavigateToDonate: () -> Unit,
    versionClickCount: MutableState<Int>,
    showDebugNotificationButton: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    isCheckingUpdates: MutableState<Boolean>,
    showExportLogsDialog: MutableState<Boolean>,
) {
    SettingsCard {
        // Each MutableState is passed as the state object itself, not its value, so changes made
        // in the section, such as the click count or a dialog flag, reach the caller.
        AboutSection(
            scope = scope,
            viewModel = viewModel,
            context = context,
            onNavigateToDonate = onNavigateToDonate,
            versionClickCountState = versionClickCount,
            showDebugNotificationButtonState = showDebugNotificationButton,
            snackbarHostState = snackbarHostState,
            isCheckingUpdatesState = isCheckingUpdates,
            showExportLogsDialogState = showExportLogsDialog,
        )
    }
}
