/*
 * Collector that copies each emitted playback speed into the settings model's UI state, keeping
 * other fields.
 */
package me.norderio.fenvinia.ui.screens.settings

import kotlinx.coroutines.flow.FlowCollector

private class PlaybackSpeedCollector(
    private val model: SettingsViewModel,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        model._uiState.value = model._uiState.value.copy(playbackSpeed = value)
    }
}
