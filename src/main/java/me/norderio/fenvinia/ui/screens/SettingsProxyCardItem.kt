/*
 * Shows the SOCKS5 proxy section of settings as one lazy list card: a header and a single row that
 * summarises the saved proxy setup. The row reads four values from AppPreferences as Compose
 * state, so it recomposes when any of them changes. A click only sets showProxyDialog to true,
 * which leaves showing the dialog to the holder of that flag.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VpnLock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * Wrapper for proxy card section in settings.
 */
internal class SettingsProxyCardItem(
    private val showProxyDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsCard {
            Column {
                SectionHeader(title = "Прокси (SOCKS5)", icon = Icons.Outlined.VpnLock)

                val context = LocalContext.current
                // remember keeps one AppPreferences reference across recompositions instead of
                // calling getInstance on each one.
                val preferences = remember { AppPreferences.getInstance(context) }
                val proxyType by preferences.proxyType.collectAsState()
                val customProxyHost by preferences.customProxyHost.collectAsState()
                val customProxyPort by preferences.customProxyPort.collectAsState()
                val proxyUsername by preferences.proxyUsername.collectAsState()

                SettingItem(
                    icon = Icons.Outlined.VpnLock,
                    title = "SOCKS5 прокси",
                    subtitle = when (proxyType) {
                        "none" -> "Не используется"
                        "custom" -> {
                            // The authentication suffix depends only on a non-empty username.
                            if (proxyUsername.isNotEmpty()) {
                                "$customProxyHost:$customProxyPort (с аутентификацией)"
                            } else {
                                "$customProxyHost:$customProxyPort"
                            }
                        }
                        else -> "Не используется"
                    },
                    onClick = { showProxyDialog.value = true }
                )
            }
        }
    }
}
