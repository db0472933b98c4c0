/*
 * Play handler for one download. useExternalPlayer is read on every call rather than at
 * construction, so changing it redirects the next tap.
 */
package me.norderio.fenvinia.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import me.norderio.fenvinia.data.download.DownloadEntity

internal class PlayVideoAction(
    private val download: DownloadEntity,
    private val onPlayVideo: (String) -> Unit,
    private val useExternalPlayer: State<Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // True sends the file path to the external player; false hands it to the onPlayVideo
        // callback.
        if (useExternalPlayer.value) {
            openInExternalPlayer(context, download.filePath)
        } else {
            onPlayVideo(download.filePath)
        }
    }
}
