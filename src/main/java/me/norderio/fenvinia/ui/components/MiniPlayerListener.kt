/*
 * Copies the media player's playing flag into Compose state, so readers recompose whenever
 * playback starts or stops.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class MiniPlayerListener(
    private val isPlaying: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }
}
