/*
 * Draws the player area inside a full-size box. When the mode is anything but collapsed, it shows
 * the video player screen; when collapsed, it shows a blank surface-variant panel. Both minimise
 * callbacks from the video screen go straight to the shared PlayerState, while opening another
 * video and channel clicks are passed back to the caller's lambdas.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import me.norderio.fenvinia.ui.screens.VideoPlayerScreen
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState

internal class PlayerBoxContent(
    private val playerMode: PlayerMode,
    private val videoId: String,
    private val onNavigateToVideo: (String) -> Unit,
    private val onChannelClick: (Long) -> Unit,
) {
    /**
     * Called like a function from composable code, for example PlayerBoxContent(mode, id, nav,
     * channel)(). The mode is fixed for each instance, so showing a different mode needs a new
     * instance.
     */
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (playerMode != PlayerMode.COLLAPSED) {
                VideoPlayerScreen(
                    videoId = videoId,
                    onMinimize = { PlayerState.collapseToMini() },
                    onMinimizeWithMeta = { targetVideoId, title, thumbnailUrl ->
                        PlayerState.minimize(targetVideoId, title, thumbnailUrl)
                    },
                    onOpenVideo = onNavigateToVideo,
                    onChannelClick = onChannelClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            if (playerMode == PlayerMode.COLLAPSED) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {}
            }
        }
    }
}
