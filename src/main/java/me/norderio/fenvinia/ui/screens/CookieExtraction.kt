/*
 * Wraps a manual cookie-extraction request as a suspend function of a CoroutineScope, so an
 * instance can be passed straight to launch. It hands the current WebView to the activity and maps
 * the activity's callbacks onto shared Compose state.
 */
package me.norderio.fenvinia.ui.screens

import android.webkit.WebView
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CookieExtraction(
    private val activity: LoginWebViewActivity,
    private val onLoginSuccess: () -> Unit,
    private val webView: MutableState<WebView?>,
    private val loginStatus: MutableState<String?>,
    private val isCheckingLogin: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val autoCheckEnabled: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val currentWebView = webView.value
        // A non-null status shows the check as running and null clears it: status "x" sets
        // isCheckingLogin to true. The last callback turns auto-checking back on and shows its
        // message.
        activity.extractCookiesManually(
            currentWebView,
            { status -> loginStatus.value = status; isCheckingLogin.value = status != null },
            onLoginSuccess,
            {
                autoCheckEnabled.value = true
                // The snackbar runs in the captured screen scope, not in this coroutine's scope
                this.scope.launch { snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Long) }
            }
        )
    }
}
