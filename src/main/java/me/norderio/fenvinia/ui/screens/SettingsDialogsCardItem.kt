/*
 * Wraps the player dialog settings in a card for one lazy list item. It stores the view model, the
 * UI state and five boolean MutableState flags for the dialogs and the subtitle sheet. invoke
 * passes all of them unchanged to SettingsContent inside SettingsCard.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import me.norderio.fenvinia.ui.screens.settings.SettingsUiState
import me.norderio.fenvinia.ui.screens.settings.SettingsViewModel

/**
 * Wrapper for player dialogs card.
 */
internal class SettingsDialogsCardItem(
    private val viewModel: SettingsViewModel,
    private val uiState: State<SettingsUiState>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showAutoPlayDelayDialog: MutableState<Boolean>,
    private val showSeekIntervalDialog: MutableState<Boolean>,
    private val showSubtitlesBottomSheet: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsCard {
            // The trailing () calls the object just built. The flags are passed as shared
            // MutableState instances, so any writes to them reach the caller's state.
            SettingsContent(
                viewModel = viewModel,
                uiState = uiState,
                showSpeedDialog = showSpeedDialog,
                showQualityDialog = showQualityDialog,
                showAutoPlayDelayDialog = showAutoPlayDelayDialog,
                showSeekIntervalDialog = showSeekIntervalDialog,
                showSubtitlesBottomSheet = showSubtitlesBottomSheet
            )()
        }
    }
}
