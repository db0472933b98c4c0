/*
 * Listens for vertical drags while the player is expanded. Each drag step moves the offset through
 * DragOffsetUpdate. Releasing the drag either collapses the player or springs it back through
 * CollapseOrResetAnimation.
 */
package me.norderio.fenvinia.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.norderio.fenvinia.ui.state.PlayerMode

internal class PlayerDragGesture(
    private val playerMode: PlayerMode,
    private val scope: CoroutineScope,
    private val offsetYDp: Animatable<Float, AnimationVector1D>,
) {
    suspend fun detect(pointerScope: PointerInputScope) {
        // In any other mode detect returns at once, and no drag handling is installed.
        if (playerMode == PlayerMode.EXPANDED) {
            // The detector's callbacks are not suspending, so each one launches its offset work on
            // the given scope.
            pointerScope.detectVerticalDragGestures(
                onVerticalDrag = { _, dragAmount ->
                    scope.launch { DragOffsetUpdate(dragAmount, offsetYDp).update() }
                },
                onDragEnd = {
                    scope.launch { CollapseOrResetAnimation(offsetYDp).animate() }
                },
            )
        }
    }
}
