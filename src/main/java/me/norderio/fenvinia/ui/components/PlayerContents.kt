/*
 * Composes the player in two modes, each by calling the composable that PlayerBoxContent returns
 * for a PlayerMode. The expanded mode keeps a vertical offset in dp in an Animatable. The offset
 * is moved by PlayerDragGesture during drags and settled toward 0 by OffsetSettleAnimation
 * whenever the video changes. The fullscreen mode ties a FullscreenRestoreEffect to its time in
 * composition.
 */
package me.norderio.fenvinia.ui.components

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import me.norderio.fenvinia.ui.state.PlayerMode

/**
 * The full player screen. Dragging it down moves it with the finger; far enough collapses it to the
 * mini player, otherwise it springs back to the top.
 */
@Composable
internal fun ExpandedPlayerContent(
    videoId: String,
    onCollapse: () -> Unit,
    onNavigateToVideo: (String) -> Unit,
    onChannelClick: (Long) -> Unit
) {
    // Handed to the drag handler so it can start coroutines that outlive a single pointer event.
    val scope = rememberCoroutineScope()
    // Offset in dp, with 0 at the top. It is not keyed on videoId, so it survives a video change
    // until the effect below settles it.
    val offsetYDp = remember { Animatable(0f) }
    // Runs on entry and again each time videoId changes, animating the offset toward 0.
    LaunchedEffect(videoId) { OffsetSettleAnimation(offsetYDp, 0f).animate() }
    // The offset lambda reads the value during layout, so animation frames move the box without
    // recomposing it. pointerInput(Unit) never restarts, which works because scope and the
    // Animatable are remembered and stay the same objects.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset { IntOffset(0, offsetYDp.value.dp.roundToPx()) }
            .pointerInput(Unit) { PlayerDragGesture(PlayerMode.EXPANDED, scope, offsetYDp).detect(this) }
    ) {
        // PlayerBoxContent returns a composable, which the trailing () invokes in place.
        PlayerBoxContent(PlayerMode.EXPANDED, videoId, onNavigateToVideo, onChannelClick)()
    }
}

/** The video alone on the whole screen; leaving it gives the window its bars back. */
@Composable
internal fun FullscreenPlayerContent(
    videoId: String,
    onExitFullscreen: () -> Unit
) {
    // Null when the context is not an Activity, and passed on as such.
    val activity = LocalContext.current as? Activity
    // Keyed on Unit: set up once on entry and disposed only when fullscreen leaves composition.
    DisposableEffect(Unit) { FullscreenRestoreEffect(PlayerMode.FULLSCREEN, activity) }
    // Empty callbacks, so taps on related videos or the channel do nothing in this mode.
    PlayerBoxContent(PlayerMode.FULLSCREEN, videoId, onNavigateToVideo = {}, onChannelClick = {})()
}
