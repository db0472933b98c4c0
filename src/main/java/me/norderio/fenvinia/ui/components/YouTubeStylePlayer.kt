/*
 * Draws a video player in one of three modes (collapsed mini bar, expanded, fullscreen), chosen by
 * the playerMode argument, and asks PlayerState to switch modes in response to back presses, taps
 * and drags. The parent reads the new mode from PlayerState and passes it back in on the next
 * composition, so this code never stores the mode itself. A single Animatable holds the surface's
 * vertical offset in dp units and is turned into pixels at layout time. System-bar visibility
 * follows the mode and orientation while the player is shown, and fullscreen bar flags are undone
 * when it leaves. MiniPlayerContent attaches a listener to the shared PlayerState.currentPlayer so
 * its play/pause icon follows the player's actual state.
 */
package me.norderio.fenvinia.ui.components

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import me.norderio.fenvinia.ui.state.PlayerMode
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.utils.isLandscape

@Composable
fun YouTubeStylePlayer(
    videoId: String,
    playerMode: PlayerMode,
    showControls: Boolean,
    navigationBarHeight: Dp,
    onNavigateToVideo: (String) -> Unit,
    onChannelClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The cast gives null when the context is not an Activity; every window and orientation call
    // below goes through ?. and is then skipped.
    val activity = context as? Activity
    val density = LocalDensity.current
    // Read on every composition, so rotating the device restarts the system-bar effect and changes
    // what the back button does in fullscreen.
    val isLandscapeOrientation = isLandscape()
    val scope = rememberCoroutineScope()

    // Высота мини-плеера в свёрнутом режиме
    val collapsedHeight = 64.dp

    // Обработка системных баров
    LaunchedEffect(playerMode, isLandscapeOrientation) {
        // Hides the bars when the mode is FULLSCREEN or the device is landscape, and shows them
        // again otherwise. It reruns whenever either key changes. For example, an EXPANDED player
        // rotated to landscape loses its bars without any change of mode.
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).let { controller ->
                val shouldHideSystemBars = playerMode == PlayerMode.FULLSCREEN || isLandscapeOrientation

                if (shouldHideSystemBars) {
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    // With this behaviour, swiping in from a screen edge shows the bars only for a
                    // moment, and the hidden state comes back afterwards.
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    @Suppress("DEPRECATION")
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    @Suppress("DEPRECATION")
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                } else {
                    // The flags are cleared before the bars are shown, the reverse of the order
                    // used in the hiding branch.
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    controller.show(WindowInsetsCompat.Type.systemBars())
                }
            }
        }
    }

    // Обработка нажатия кнопки "Назад"
    BackHandler(enabled = playerMode != PlayerMode.COLLAPSED) {
        // Back only moves one step down: FULLSCREEN goes to EXPANDED and EXPANDED goes to
        // COLLAPSED. The handler is off while COLLAPSED, so back there falls through to other
        // handlers.
        when (playerMode) {
            PlayerMode.FULLSCREEN -> {
                // In landscape, back only asks for portrait orientation and does not change the
                // mode itself. Once the orientation changes, isLandscapeOrientation turns false
                // and the system-bar effect reruns.
                if (isLandscapeOrientation) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    PlayerState.expandPlayer()
                }
            }
            PlayerMode.EXPANDED -> {
                PlayerState.collapseToMini()
            }
            else -> {}
        }
    }

    // Восстанавливаем системные бары при выходе
    val latestPlayerMode by rememberUpdatedState(playerMode)
    DisposableEffect(Unit) {
        // This clears the same flags and shows the same bars as the non-hidden branch above, but
        // only when the mode at leaving is FULLSCREEN.
        onDispose {
            // latestPlayerMode is the mode at the moment of disposal, not the mode when this
            // effect started, because rememberUpdatedState keeps it current.
            if (latestPlayerMode == PlayerMode.FULLSCREEN) {
                activity?.window?.let { window ->
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    @Suppress("DEPRECATION")
                    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    WindowCompat.getInsetsController(window, window.decorView).show(
                        WindowInsetsCompat.Type.systemBars()
                    )
                }
            }
        }
    }

    // The collapsed bar sits at zIndex 5 and the other modes at 10, so an open player draws above
    // siblings that use indices between 5 and 10.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .zIndex(if (playerMode == PlayerMode.COLLAPSED) 5f else 10f)
            .then(
                if (playerMode == PlayerMode.FULLSCREEN) {
                    Modifier.background(Color.Black)
                } else {
                    Modifier
                }
            )
    ) {
        // maxHeight is the height this box is allowed to take. It is the base for the resting Y
        // position of the mini bar.
        val screenHeight = maxHeight

        // Позиция по Y для мини-плеера (находится над нижней навигацией)
        val collapsedOffsetY = remember(screenHeight, navigationBarHeight) {
            (screenHeight - collapsedHeight - navigationBarHeight).coerceAtLeast(0.dp)
        }

        // Анимированная позиция по Y
        val offsetY = remember(playerMode, collapsedOffsetY) {
            // The Animatable holds plain dp numbers rather than pixels. Example: with a screen
            // height of 800dp and a navigation bar of 56dp, the collapsed offset is 800 - 64 - 56
            // = 680. A new instance is made whenever the mode or that offset changes, and it
            // starts at the resting value for the current mode.
            Animatable(
                initialValue = if (playerMode == PlayerMode.COLLAPSED) collapsedOffsetY.value else 0f
            )
        }

        // Анимация для offsetY
        LaunchedEffect(playerMode, collapsedOffsetY) {
            // COLLAPSED rests at the computed offset; EXPANDED and FULLSCREEN both rest at the top
            // (0). The mode's effect on layout comes from this offset together with the height
            // modifier below.
            offsetY.animateTo(
                targetValue = when (playerMode) {
                    PlayerMode.COLLAPSED -> collapsedOffsetY.value
                    PlayerMode.EXPANDED -> 0f
                    PlayerMode.FULLSCREEN -> 0f
                },
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioLowBouncy,
                    stiffness = Spring.StiffnessMedium
                )
            )
        }

        // Контейнер плеера
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    when (playerMode) {
                        PlayerMode.COLLAPSED -> Modifier.height(collapsedHeight)
                        PlayerMode.EXPANDED -> Modifier.fillMaxHeight()
                        PlayerMode.FULLSCREEN -> Modifier.fillMaxHeight()
                    }
                )
                .offset {
                    // The offset is read inside the offset lambda, so each animation frame only
                    // moves the surface at placement time. The dp value is converted with the
                    // current density, for example 680dp at density 2.0 becomes 1360 px.
                    IntOffset(
                        x = 0,
                        y = with(density) { offsetY.value.dp.toPx() }.roundToInt()
                    )
                }
                .then(
                    when (playerMode) {
                        PlayerMode.COLLAPSED -> Modifier
                        PlayerMode.EXPANDED -> Modifier.statusBarsPadding()
                        PlayerMode.FULLSCREEN -> Modifier
                    }
                )
                .pointerInput(playerMode) {
                    // The pointerInput block restarts when the mode changes, and only COLLAPSED
                    // installs a drag detector. Expanded and fullscreen surfaces therefore take no
                    // drags here.
                    if (playerMode == PlayerMode.COLLAPSED) {
                        var totalDragX = 0f
                        var totalDragY = 0f
                        // Положение мини-плеера в покое, запоминается в начале жеста
                        var restingOffsetY = offsetY.targetValue

                        // The running totals build up over a single gesture and are set back to
                        // zero at its end or cancellation. All thresholds are compared against
                        // these totals in pixels, not against each frame's delta.
                        detectDragGestures(
                            onDragStart = {
                                restingOffsetY = offsetY.targetValue
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                totalDragX += dragAmount.x
                                totalDragY += dragAmount.y

                                // Горизонтальное движение
                                if (abs(totalDragX) > abs(totalDragY) && abs(totalDragX) > 50) {
                                    scope.launch {
                                        offsetY.stop()
                                        offsetY.snapTo(offsetY.value + dragAmount.x / 10)
                                    }
                                }
                                // Вертикальное движение вверх
                                else if (totalDragY < -50) {
                                    // Once the upward total passes 50 px, the bar springs to the
                                    // top and then switches to EXPANDED. This check runs on each
                                    // later drag event as well, while the total stays above 50 px
                                    // upward.
                                    scope.launch {
                                        offsetY.animateTo(
                                            targetValue = 0f,
                                            animationSpec = spring(
                                                dampingRatio = Spring.DampingRatioLowBouncy
                                            )
                                        )
                                        PlayerState.expandPlayer()
                                    }
                                }
                            },
                            onDragEnd = {
                                if (abs(totalDragX) > abs(totalDragY) && abs(totalDragX) > 300) {
                                    // Свайп закрытие в сторону
                                    scope.launch {
                                        // A horizontal gesture closes the player only if its total
                                        // horizontal distance beats the vertical distance and is
                                        // over 300 px. A left drag gives a direction of -2 and a
                                        // right drag gives +2, and this factor scales the resting
                                        // offset.
                                        val direction = if (totalDragX > 0) 2f else -2f
                                        offsetY.animateTo(
                                            targetValue = restingOffsetY * direction,
                                            animationSpec = spring(
                                                dampingRatio = Spring.DampingRatioNoBouncy
                                            )
                                        )
                                        // close() runs only after the exit animation finishes,
                                        // because animateTo suspends until the spring settles.
                                        PlayerState.close()
                                    }
                                } else if (totalDragY >= -50 || abs(totalDragX) > abs(totalDragY) && abs(totalDragX) > 50) {
                                    // Возврат на место, unless an upward drag is already springing
                                    // the player to the top to expand it.
                                    scope.launch {
                                        // The bar returns to restingOffsetY, which was read from
                                        // targetValue when the drag started. If an earlier
                                        // animation was still running then, the bar returns to
                                        // where that animation was going, not to where it happened
                                        // to be mid-flight.
                                        offsetY.animateTo(
                                            targetValue = restingOffsetY,
                                            animationSpec = spring(
                                                dampingRatio = Spring.DampingRatioLowBouncy
                                            )
                                        )
                                    }
                                }
                                totalDragX = 0f
                                totalDragY = 0f
                            },
                            onDragCancel = {
                                scope.launch {
                                    // A cancelled gesture always springs back and never expands or
                                    // closes, whatever the totals were.
                                    offsetY.animateTo(
                                        targetValue = restingOffsetY,
                                        animationSpec = spring(
                                            dampingRatio = Spring.DampingRatioLowBouncy
                                        )
                                    )
                                }
                                totalDragX = 0f
                                totalDragY = 0f
                            }
                        )
                    }
                },
            color = when (playerMode) {
                // The collapsed bar uses a tinted, raised surface with a shadow. Fullscreen uses a
                // black surface on top of the black background of the outer box, so no theme
                // colour shows around the video.
                PlayerMode.COLLAPSED -> MaterialTheme.colorScheme.surfaceVariant
                PlayerMode.FULLSCREEN -> Color.Black
                PlayerMode.EXPANDED -> MaterialTheme.colorScheme.background
            },
            tonalElevation = if (playerMode == PlayerMode.COLLAPSED) 2.dp else 0.dp,
            shadowElevation = if (playerMode == PlayerMode.COLLAPSED) 8.dp else 0.dp
        ) {
            // Содержимое плеера
            when (playerMode) {
                PlayerMode.COLLAPSED -> {
                    // A tap anywhere on the bar expands the player. The play and close buttons
                    // inside the bar handle their own taps instead.
                    MiniPlayerContent(
                        onClick = {
                            PlayerState.expandPlayer()
                        }
                    )
                }
                PlayerMode.EXPANDED -> {
                    ExpandedPlayerContent(
                        videoId = videoId,
                        onCollapse = { PlayerState.collapseToMini() },
                        onNavigateToVideo = onNavigateToVideo,
                        onChannelClick = onChannelClick
                    )
                }
                PlayerMode.FULLSCREEN -> {
                    FullscreenPlayerContent(
                        videoId = videoId,
                        onExitFullscreen = {
                            PlayerState.expandPlayer()
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun MiniPlayerContent(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // If there is no player, the function returns before composing anything, so the collapsed
    // surface is shown empty.
    val currentPlayer = PlayerState.currentPlayer ?: return
    // The value is seeded once from the player, and from then on it changes only through the
    // listener below. This local copy is what drives both the icon and the button's action.
    val isPlaying = remember { mutableStateOf(currentPlayer.isPlaying) }
    val title by remember { derivedStateOf { PlayerState.currentVideoTitle } }
    val author by remember { derivedStateOf { PlayerState.currentVideoAuthor } }

    // Добавляем слушатель, and take it off when the mini player leaves or the player changes
    DisposableEffect(currentPlayer) {
        // The effect is keyed on currentPlayer, so a different player instance removes the old
        // listener and adds one to the new player. Disposal always removes the listener it added.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                isPlaying.value = isPlayingNow
            }
        }
        currentPlayer.addListener(listener)
        onDispose { currentPlayer.removeListener(listener) }
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Превью видео
        Box(
            modifier = Modifier
                .width(96.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory builds the PlayerView once and binds it to the player that exists at
            // that moment. The built-in controller is turned off so that taps reach the bar's
            // click handler, and RESIZE_MODE_FIT letterboxes the video inside the 96dp thumbnail.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = currentPlayer
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // Информация о видео
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // When PlayerState has no title yet, the placeholder text is shown. A title that is
            // too long is cut to one line with an ellipsis.
            Text(
                text = title ?: "Видео",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // With no author, the second line is left out entirely, and Arrangement.Center then
            // centres the title alone.
            author?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Кнопка воспроизведения/паузы
        IconButton(
            onClick = {
                if (isPlaying.value) {
                    // Calling pause or play does not change isPlaying here. The icon switches only
                    // when the player reports onIsPlayingChanged to the listener.
                    currentPlayer.pause()
                } else {
                    currentPlayer.play()
                }
            }
        ) {
            Icon(
                imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying.value) "Пауза" else "Воспроизвести",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Кнопка закрытия
        IconButton(
            onClick = { PlayerState.close() }
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Закрыть",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
