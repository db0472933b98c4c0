package me.norderio.fenvinia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import me.norderio.fenvinia.ui.components.MainApp
import me.norderio.fenvinia.ui.navigation.AppDestinations
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

@Composable
fun FenviniaApp(
    downloads: Boolean = false,
    deepLinkVideoId: String? = null,
    onAction: ((() -> Unit) -> Unit)? = null
) {
    // rememberSaveable keeps the chosen destination across configuration changes; downloads only
    // sets the starting value, so a later change to it does not move the user.
    var currentDestination by rememberSaveable {
        mutableStateOf(if (downloads) AppDestinations.DOWNLOADS else AppDestinations.HOME)
    }

    // Open the player for a video passed in through a deep link
    LaunchedEffect(deepLinkVideoId) {
        // The effect reruns only when the id changes, so the same id delivered twice opens the
        // player once.
        if (deepLinkVideoId != null) {
            PlayerState.showPlayer(deepLinkVideoId, null, null, null, PlayerMode.EXPANDED)
        }
    }

    // Prefer the activity's view model, fall back to a scoped one
    val activity = LocalContext.current as? MainActivity
    val authViewModel = activity?.authViewModel ?: viewModel<AuthViewModel>()

    MainApp(
        currentDestination = currentDestination,
        onNavigate = { currentDestination = it },
        authViewModel = authViewModel,
        onAction = onAction
    )
}
