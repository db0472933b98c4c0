/*
 * Draws a top app bar with no title for the login WebView screen. Its back button calls onBack,
 * and its refresh action reloads the WebView held in shared state.
 */
package me.norderio.fenvinia.ui.screens

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun LoginWebViewTopBar(
    onBack: () -> Unit,
    webView: MutableState<WebView?>
) {
    // The empty title slot leaves only the navigation and action icons.
    TopAppBar(
        title = { },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        },
        actions = {
            IconButton(onClick = { webView.value?.reload() }) {
                // The click reloads the WebView held at tap time; when the state is null the tap
                // does nothing.
                Icon(Icons.Default.Refresh, "Refresh")
            }
        }
    )
}
