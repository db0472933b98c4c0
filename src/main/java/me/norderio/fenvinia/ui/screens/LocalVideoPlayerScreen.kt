/*
 * Plays one video file from local storage on a black background, with a back button over the
 * top-left corner. A single ExoPlayer is built and prepared when the screen first composes, handed
 * to a PlayerView hosted through AndroidView, and released when the screen leaves composition.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File

@Composable
fun LocalVideoPlayerScreen(filePath: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context: Context = LocalContext.current
    // Kept by remember across recompositions; with no key, a later change to filePath does not
    // rebuild the player or swap its media.
    val player: ExoPlayer = remember { ->
        ExoPlayer.Builder(context).build().apply {
            val mediaItem: MediaItem = MediaItem.fromUri(Uri.fromFile(File(filePath)))
            setMediaItem(mediaItem)
            prepare()
            // Playback starts by itself as soon as preparation finishes.
            playWhenReady = true
        }
    }
    // Release the player once the screen leaves the composition.
    DisposableEffect(Unit) {
        // Keyed on Unit, so dispose runs only on leaving composition, not on recomposition.
        object : DisposableEffectResult {
            override fun dispose() {
                player.release()
            }
        }
    }
    Box(modifier = modifier
        .background(Color.Black)) {
        // The factory runs once to create the view, which uses the remembered player rather than
        // owning one.
        AndroidView(
            factory = factory@ { ctx ->
                PlayerView(ctx).apply {
                    this.setPlayer(player)
                    this.useController = true
                    // Controls hide after 3000 ms without interaction.
                    this.setControllerShowTimeoutMs(3000)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Declared after the video so it draws above it.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White
                )
            }
        )
    }
}
