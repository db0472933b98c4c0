/*
 * When Compose disposes this effect, it undoes fullscreen window state, but only if the player was
 * in fullscreen mode. It clears the fullscreen and no-limits layout flags and shows the system
 * bars again.
 */
package me.norderio.fenvinia.ui.components

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import me.norderio.fenvinia.ui.state.PlayerMode

class FullscreenRestoreEffect(
    private val playerMode: PlayerMode,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // The mode is fixed when the effect is built, so this checks the mode at creation, not
        // whatever the mode is at disposal.
        if (playerMode == PlayerMode.FULLSCREEN) {
            // With no activity there is no window, and disposal does nothing.
            val window = activity?.window ?: return
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
