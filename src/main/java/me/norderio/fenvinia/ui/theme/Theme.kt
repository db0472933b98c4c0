/*
 * Picks the Material colour scheme from the stored theme setting and the system dark flag, and
 * recomposes when either changes.
 */
package me.norderio.fenvinia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import me.norderio.fenvinia.data.preferences.AppPreferences

/**
 * The app's Material 3 theme. It follows the theme chosen in settings ("system", "light", "dark"
 * or "amoled", a dark theme on pure black) and recolours as soon as the choice changes.
 */
@Composable
fun FenviniaTheme(content: @Composable () -> Unit) {
    // collectAsState subscribes to the preference flow, so a change in settings recomposes this
    // theme and everything inside it.
    val themeMode by AppPreferences.getInstance(LocalContext.current).themeMode.collectAsState()
    MaterialTheme(colorScheme = colorSchemeFor(themeMode, isSystemInDarkTheme()), content = content)
}

/**
 * Any value other than the three named ones, "system" included, follows systemDark. "amoled" is
 * the default dark scheme with only background and surface set to black.
 */
fun colorSchemeFor(themeMode: String, systemDark: Boolean): ColorScheme = when (themeMode) {
    "light" -> lightColorScheme()
    "dark" -> darkColorScheme()
    "amoled" -> darkColorScheme(background = Color.Black, surface = Color.Black)
    else -> if (systemDark) darkColorScheme() else lightColorScheme()
}
