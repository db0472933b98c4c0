/*
 * Composable helpers that read the screen orientation from the current configuration and turn it
 * into a grid column count.
 */
package me.norderio.fenvinia.ui.utils

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun isLandscape(): Boolean {
    val configuration = LocalConfiguration.current
    // Undefined or square orientation also yields false, which gives one column.
    return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

@Composable
fun getGridColumns(): Int {
    return if (isLandscape()) 3 else 1  // портретная = 1, ландшафтная = 3
}
