/*
 * Picks one screen for the current destination and wires its clicks into app-wide state. Remote
 * videos go through the shared PlayerState object. Channel, playlist, local-file and donate
 * choices are written into MutableState holders that the caller passes in. The content padding
 * also depends on PlayerState, so it is recomputed on every composition. Callers build an instance
 * with the navigation and auth inputs, then invoke it with the scaffold's inner padding from
 * inside a composable.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.ui.navigation.AppDestinations
import me.norderio.fenvinia.ui.screens.DownloadsScreen
import me.norderio.fenvinia.ui.screens.HomeScreen
import me.norderio.fenvinia.ui.screens.ProfileScreen
import me.norderio.fenvinia.ui.screens.SettingsScreen
import me.norderio.fenvinia.ui.screens.search.SearchScreen
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

/**
 * The MutableState parameters belong to the caller; this class only writes them and never reads
 * them, so whatever observes them decides what opens next.
 */
internal class MainAppContent(
    private val currentDestination: AppDestinations,
    private val authViewModel: AuthViewModel,
    private val isAuthenticated: Boolean,
    private val onDestinationChanged: (AppDestinations) -> Unit,
    private val onLoginRequest: (() -> Unit) -> Unit,
    private val currentChannelId: MutableState<Long?>,
    private val currentPlaylistId: MutableState<Long?>,
    private val currentPlaylistTitle: MutableState<String?>,
    private val currentLocalVideoPath: MutableState<String?>,
    private val showDonateScreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // leave room for the mini player when it is collapsed over the content
        val contentModifier = Modifier
            .padding(innerPadding)
            .then(
                if (PlayerState.playerMode == PlayerMode.COLLAPSED && PlayerState.currentVideoId != null) {
                    // The extra 64dp is added only when the player is collapsed and a video is
                    // loaded. With an expanded player or no video, only innerPadding applies.
                    Modifier.padding(bottom = 64.dp)
                } else {
                    Modifier
                }
            )
        when (currentDestination) {
            AppDestinations.HOME -> {
                // Home, Search and Profile all open a video straight in EXPANDED mode and pass
                // null for the same three middle arguments.
                HomeScreen(
                    modifier = contentModifier,
                    onVideoClick = { videoId: String ->
                        PlayerState.showPlayer(
                            videoId,
                            null,
                            null,
                            null,
                            PlayerMode.EXPANDED
                        )
                    },
                    authViewModel = authViewModel,
                    isAuthenticated = isAuthenticated
                )
            }

            AppDestinations.SUBSCRIPTIONS -> {
                // The startTime callback value is multiplied by 1000L, so it is widened to Long
                // before the multiplication and cannot overflow Int; for example, 90 becomes
                // 90000L as the last showPlayer argument.
                ProfileScreen(
                    modifier = contentModifier,
                    onVideoClick = { videoId: String, startTime: Int ->
                        PlayerState.showPlayer(
                            videoId,
                            null,
                            null,
                            null,
                            PlayerMode.EXPANDED,
                            startTime * 1000L
                        )
                    },
                    onChannelClick = { channelId: Long ->
                        // collapse the player before opening the channel
                        if (PlayerState.currentVideoId != null) {
                            // The player is collapsed only when a video is loaded, so an active
                            // video keeps playing in the mini player while the channel id is set.
                            PlayerState.collapseToMini()
                        }
                        currentChannelId.value = channelId
                    },
                    model = authViewModel
                )
            }

            AppDestinations.SEARCH -> {
                // Here a login request does not run the login flow; it only navigates to HOME. The
                // Int channel id is widened to Long. The playlist id is parsed with toLongOrNull,
                // so a non-numeric id such as "abc" stores null while the title is still stored.
                SearchScreen(
                    modifier = contentModifier,
                    onLoginRequest = { onDestinationChanged(AppDestinations.HOME) },
                    onVideoClick = { videoId: String ->
                        PlayerState.showPlayer(
                            videoId,
                            null,
                            null,
                            null,
                            PlayerMode.EXPANDED
                        )
                    },
                    onChannelClick = { channelId: Int -> currentChannelId.value = channelId.toLong() },
                    onPlaylistClick = { playlistId: String, playlistTitle: String ->
                        currentPlaylistId.value = playlistId.toLongOrNull()
                        currentPlaylistTitle.value = playlistTitle
                    }
                )
            }

            AppDestinations.DOWNLOADS -> {
                // Local files go through currentLocalVideoPath, not PlayerState.
                DownloadsScreen(
                    modifier = contentModifier,
                    onVideoClick = { filePath: String -> currentLocalVideoPath.value = filePath }
                )
            }

            AppDestinations.SETTINGS -> {
                // Settings gets onLoginRequest unchanged, so it supplies its own continuation to
                // run after login. The donate flag is only ever set to true here.
                SettingsScreen(
                    modifier = contentModifier,
                    authViewModel = authViewModel,
                    onLoginRequest = onLoginRequest,
                    onDonateClick = { showDonateScreen.value = true }
                )
            }
        }
    }
}
