/*
 * Draws a compact tonal button that opens a web page for one video, with the video id in the query
 * string. The page is opened through an ACTION_VIEW intent started from the composition's context.
 * In fullscreen the button shrinks to its icon alone.
 */
package me.norderio.fenvinia.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
@Suppress("FunctionName") // this is a composable function, not a class
fun SponsorBlockMarkButton(
    videoId: String,
    isFullscreen: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val buttonColors = ButtonDefaults.filledTonalButtonColors(
        containerColor = Color(0xFFD97706),
        contentColor = Color.White,
    )
    // The URL is rebuilt on each click from the current videoId, which is interpolated as-is into
    // the query. The height is fixed at 40dp and the caller's modifier is applied first.
    FilledTonalButton(
        onClick = {
            val url = "https://segments.example/?videoid=$videoId"
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        },
        modifier = modifier
            .padding(horizontal = 8.dp)
            .height(40.dp),
        colors = buttonColors
    ) {
        Icon(
            Icons.Default.Edit,
            contentDescription = "Разметить рекламу",
            modifier = Modifier.size(20.dp)
        )
        // In fullscreen both the spacer and the label are dropped, so only the 20dp icon stays
        // inside the 40dp-tall button.
        if (!isFullscreen) {
            Spacer(modifier = Modifier.width(8.dp))
            Text("Разметить", fontSize = 14.sp)
        }
    }
}
