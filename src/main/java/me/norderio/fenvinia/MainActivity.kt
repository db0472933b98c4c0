/*
 * Hosts the Compose UI and routes two inputs into it: a "video_id" string extra from the launching
 * or a later intent, and sign-in requests raised by the UI. The extra is held in Compose state, so
 * a new id that arrives in onNewIntent recomposes FenviniaApp and restarts its LaunchedEffect,
 * which passes the id to PlayerState in expanded mode. A sign-in request stores the completion it
 * was given and starts LoginWebViewActivity. When that activity returns, the completion runs once
 * and is cleared. The activity-scoped AuthViewModel is handed to the composable so both share one
 * instance.
 */
package me.norderio.fenvinia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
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
import me.norderio.fenvinia.ui.screens.LoginWebViewActivity
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.theme.FenviniaTheme
import me.norderio.fenvinia.ui.viewmodel.AuthViewModel

@Composable
fun FenviniaApp(
    downloads: Boolean = false,
    deepLinkVideoId: String? = null,
    onRequestAuth: ((() -> Unit) -> Unit)? = null
) {
    // rememberSaveable keeps the chosen tab across recomposition and configuration changes, and
    // downloads only picks the starting tab.
    var currentDestination by rememberSaveable {
        mutableStateOf(if (downloads) AppDestinations.DOWNLOADS else AppDestinations.HOME)
    }

    // Open the player for a video passed in through a deep link
    LaunchedEffect(deepLinkVideoId) {
        // The effect is keyed on the id, so setting the same id again does not reopen the player,
        // while a different id restarts the effect.
        if (deepLinkVideoId != null) {
            PlayerState.showPlayer(deepLinkVideoId, null, null, null, PlayerMode.EXPANDED)
        }
    }

    // Prefer the activity's view model, fall back to a scoped one
    val activity = LocalContext.current as? MainActivity
    val authViewModel = activity?.authViewModel ?: viewModel<AuthViewModel>()

    MainApp(
        currentDestination = currentDestination,
        onDestinationChanged = { currentDestination = it },
        authViewModel = authViewModel,
        onRequestAuth = onRequestAuth
    )
}

/**
 * The start of the app. A "video_id" extra (from a notification) opens the player, also
 * when the app is already running; sign-in runs in LoginWebViewActivity, and the completion given
 * with the request runs when it returns.
 */
class MainActivity : ComponentActivity() {
    val authViewModel: AuthViewModel by viewModels()

    /**
     * This is Compose state rather than a plain field so that a change made in onNewIntent reaches
     * the already-set content.
     */
    private var deepLinkVideoId by mutableStateOf<String?>(null)
    /**
     * Only one completion is held, so a second request made before the login screen returns
     * replaces the first, and only the latest one runs.
     */
    private var onLoginDone: (() -> Unit)? = null

    /**
     * The launcher is registered at construction, as the Activity Result API requires. Its
     * callback ignores the result code, so the completion runs even when sign-in is cancelled.
     */
    private val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onLoginDone?.invoke()
        onLoginDone = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there is no extra, this is null and the player is not opened.
        deepLinkVideoId = intent?.getStringExtra("video_id")
        setContent {
            FenviniaTheme {
                FenviniaApp(
                    deepLinkVideoId = deepLinkVideoId,
                    onRequestAuth = { onDone ->
                        onLoginDone = onDone
                        loginLauncher.launch(Intent(this, LoginWebViewActivity::class.java))
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // setIntent makes later getIntent calls see the newest intent. An intent without the extra
        // leaves the previous id in place instead of clearing it.
        intent.getStringExtra("video_id")?.let { deepLinkVideoId = it }
    }
}
