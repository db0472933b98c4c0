/*
 * Shows a bottom bar of destination items only when showNavigationBar is true, and writes its
 * measured height into the shared navigationBarHeight state so other layout can use it. The
 * highlighted item follows currentDestination; a tap only calls onDestinationChanged, so the
 * caller must change that value for the highlight to move.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import me.norderio.fenvinia.ui.navigation.AppDestinations

@Composable
internal fun MainAppNavigationBar(
    showNavigationBar: Boolean,
    density: Density,
    navigationBarHeight: MutableState<Dp>,
    isAuthenticated: Boolean,
    currentDestination: AppDestinations,
    onDestinationChanged: (AppDestinations) -> Unit
) {
    if (showNavigationBar) {
        NavigationBar(
            modifier = Modifier.onSizeChanged { size ->
                val h = with(density) { size.height.toDp() }
                // Runs on each size change, with the pixel height converted through the given
                // density; while the bar is hidden nothing writes here, so the last measured
                // height stays.
                navigationBarHeight.value = h
            }
        ) {
            AppDestinations.entries
                .filter { dest ->
                    !(dest == AppDestinations.SUBSCRIPTIONS && !isAuthenticated)
                }
                .forEach { destination ->
                    NavigationBarItem(
                        selected = destination == currentDestination,
                        onClick = { onDestinationChanged(destination) },
                        icon = { Icon(destination.icon, destination.label) },
                    )
                }
        }
    }
}
