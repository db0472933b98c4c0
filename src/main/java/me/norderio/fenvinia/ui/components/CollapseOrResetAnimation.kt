package me.norderio.fenvinia.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import me.norderio.fenvinia.ui.state.PlayerState

internal class CollapseOrResetAnimation(
    private val offsetYDp: Animatable<Float, AnimationVector1D>,
) {
    suspend fun animate() {
        // Dragged far enough down: collapse to the mini player, otherwise spring back to the top.
        if (offsetYDp.value > 150f) {
            // This branch leaves the offset where the drag left it; only the reset path animates
            // it.
            PlayerState.collapseToMini()
        } else {
            offsetYDp.animateTo(0f, spring())
        }
    }
}
