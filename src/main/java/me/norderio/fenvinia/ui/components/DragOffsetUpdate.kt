/*
 * Moves the player's vertical offset by one drag step, and ignores upward or zero movement.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceAtLeast

internal class DragOffsetUpdate(
    private val dragAmount: Float,
    private val offsetYDp: Animatable<Float, AnimationVector1D>,
) {
    suspend fun update() {
        // Only downward drags move the player.
        if (dragAmount > 0) {
            val newVal = (offsetYDp.value + dragAmount).coerceAtLeast(0f)
            // snapTo jumps without animating, so the offset follows the finger: an offset of 40
            // plus a drag of 12 gives 52.
            offsetYDp.snapTo(newVal)
        }
    }
}
