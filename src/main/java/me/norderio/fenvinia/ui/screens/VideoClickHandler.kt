/*
 * A click callback that passes the stored video's id to onVideoClick each time it is invoked.
 */
package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Video

private class VideoClickHandler(
    private val onVideoClick: (String) -> Unit,
    private val video: Video,
) : () -> Unit {
    override fun invoke() {
        onVideoClick(video.id)
    }
}
