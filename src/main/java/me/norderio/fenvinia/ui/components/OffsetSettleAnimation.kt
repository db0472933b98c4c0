/*
 * Animates the vertical offset to the given target with a non-bouncy, medium-stiffness spring, so
 * it settles without overshooting; animate suspends until the animation finishes.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal class OffsetSettleAnimation(
    private val offsetYDp: Animatable<Float, AnimationVector1D>,
    private val targetOffsetY: Float,
) {
    suspend fun animate() {
        offsetYDp.animateTo(targetOffsetY, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium))
    }
}
