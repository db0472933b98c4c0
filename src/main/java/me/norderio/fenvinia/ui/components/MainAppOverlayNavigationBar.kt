/*
 * Emits the same destination items as the regular bar into a row supplied by the caller, with the
 * subscriptions entry left out for signed-out users. Every tap, even on the already selected item,
 * first clears the shared channel, project and playlist state, then reports the destination.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.norderio.fenvinia.ui.navigation.AppDestinations

@Composable
internal fun RowScope.MainAppOverlayNavigationBar(
    isAuthenticated: Boolean,
    currentDestination: AppDestinations,
    onDestinationChanged: (AppDestinations) -> Unit,
    currentChannelId: MutableState<Long?>,
    currentProjectId: MutableState<Long?>,
    currentPlaylistId: MutableState<Long?>,
    currentPlaylistTitle: MutableState<String?>,
) {
    // Items keep enum declaration order; with isAuthenticated false, for example, SUBSCRIPTIONS is
    // the only entry removed.
    AppDestinations.entries
        .filter { dest ->
            !(dest == AppDestinations.SUBSCRIPTIONS && !isAuthenticated)
        }
        .forEach { destination ->
            NavigationBarItem(
                selected = destination == currentDestination,
                onClick = {
                    // Leave the opened channel, project or playlist before switching destinations
                    currentChannelId.value = null
                    currentProjectId.value = null
                    currentPlaylistId.value = null
                    currentPlaylistTitle.value = null
                    onDestinationChanged(destination)
                },
                icon = { Icon(destination.icon, destination.label) },
            )
        }
}
