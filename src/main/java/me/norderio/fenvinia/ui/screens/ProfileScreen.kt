/*
 * Shows a profile page with a title, a row of four tabs and the content of the selected tab. Every
 * tab gets the same ProfileViewModel from the composition's view-model owner. Sign-in state comes
 * from an optional AuthViewModel and is passed to each tab as a boolean. When that boolean is
 * false, the profile data is cleared. Video clicks from the liked and notifications tabs are
 * adapted to the two-argument callback with a start position of zero, while the history tab gets
 * the callback as is.
 */
package me.norderio.fenvinia.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel
import me.norderio.fenvinia.ui.viewmodel.ProfileViewModel

/**
 * Both callbacks default to no-ops and the auth model defaults to null, so the screen can be built
 * with no arguments.
 */
@Composable
fun ProfileScreen(
    modifier: Modifier = Modifier,
    onVideoClick: (videoId: String, startPositionMs: Int) -> Unit = { _, _ -> },
    onChannelClick: (channelId: Long) -> Unit = {},
    model: AuthViewModel? = null
) {
    // Held with remember, so the chosen tab survives recomposition but starts again at 0
    // (subscriptions) when the screen leaves composition.
    val selectedTabIndex = remember { mutableStateOf(0) }
    val viewModel: ProfileViewModel = viewModel()

    // Without an AuthViewModel the user is treated as not signed in
    val authState by model?.authState?.collectAsState()
        ?: remember { mutableStateOf<AuthViewModel.AuthState?>(null) }
    // Only the Authenticated subtype counts; a null state or any other AuthState value is treated
    // as signed out.
    val isAuthenticated = authState is AuthViewModel.AuthState.Authenticated

    // Keyed on the boolean, so the effect runs on first composition and again only when sign-in
    // flips; opening the screen while signed out clears data at once, and going from Authenticated
    // to any other state calls clearData exactly once.
    LaunchedEffect(isAuthenticated) {
        if (!isAuthenticated) {
            viewModel.clearData()
            Log.d("ProfileScreen", "User logged out, clearing profile data")
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Профиль",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )

        // Each Tab writes its own index, 0 to 3, so the row's selection and the content below
        // always follow the same state.
        TabRow(selectedTabIndex = selectedTabIndex.value, containerColor = MaterialTheme.colorScheme.surface) {
            Tab(selected = selectedTabIndex.value == 0, onClick = { selectedTabIndex.value = 0 }, text = {
                Text(text = "Подписки", overflow = TextOverflow.Ellipsis, maxLines = 1)
            }, icon = {
                Icon(imageVector = Icons.Default.Subscriptions, contentDescription = "Subscriptions")
            })
            Tab(selected = selectedTabIndex.value == 1, onClick = { selectedTabIndex.value = 1 }, text = {
                Text(text = "Понравившиеся", overflow = TextOverflow.Ellipsis, maxLines = 1)
            }, icon = {
                Icon(imageVector = Icons.Default.ThumbUp, contentDescription = "Liked videos")
            })
            Tab(selected = selectedTabIndex.value == 2, onClick = { selectedTabIndex.value = 2 }, text = {
                Text(text = "История", overflow = TextOverflow.Ellipsis, maxLines = 1)
            }, icon = {
                Icon(imageVector = Icons.Default.History, contentDescription = "History")
            })
            Tab(selected = selectedTabIndex.value == 3, onClick = { selectedTabIndex.value = 3 }, text = {
                Text(text = "Уведомления", overflow = TextOverflow.Ellipsis, maxLines = 1)
            }, icon = {
                Icon(imageVector = Icons.Default.Notifications, contentDescription = "Notifications")
            })
        }

        // The when has no else branch, so an index outside 0 to 3 would show nothing under the
        // tabs.
        when (selectedTabIndex.value) {
            0 -> SubscriptionsTab(viewModel = viewModel, onChannelClick = onChannelClick, isAuthenticated = isAuthenticated)
            1 -> {
                // Keyed on onVideoClick, so the adapter lambda keeps the same identity across
                // recompositions until the caller passes a new callback.
                val handleVideoSelected = remember(onVideoClick) {
                    { videoId: String -> onVideoClick(videoId, 0) }
                }
                LikedVideosTab(viewModel = viewModel, onVideoSelected = handleVideoSelected, isAuthenticated = isAuthenticated)
            }
            // The history tab gets the full callback, so it chooses the start position itself
            // instead of always starting at 0.
            2 -> HistoryTab(viewModel = viewModel, onVideoClick = onVideoClick, isAuthenticated = isAuthenticated)
            3 -> {
                // Same adapter as the liked tab, remembered separately because each when branch
                // has its own composition slot.
                val handleVideoSelected = remember(onVideoClick) {
                    { videoId: String -> onVideoClick(videoId, 0) }
                }
                NotificationsTab(viewModel = viewModel, onVideoSelected = handleVideoSelected, isAuthenticated = isAuthenticated)
            }
        }
    }
}
