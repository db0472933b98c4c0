/*
 * Keeps one app-wide player session that every screen reads and changes only through these
 * methods. Opening a different video releases the old player and replaces all of its details.
 * Reopening the same video only seeks. close() clears everything, and the mode setters switch how
 * the player is shown without touching playback. The player itself is built elsewhere and handed
 * over through currentPlayer, so releasing it here is the session's job.
 */
package me.norderio.fenvinia.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

/**
 * The one global player: which video is open, how it is shown, and the media3 player that plays it.
 * Compose reads these as snapshot state, so every screen that reads them follows their changes. The
 * player outlives the player screen (the mini player keeps showing it) and is released on close or
 * when another video opens, paused first so that its listeners see where it stopped.
 */
object PlayerState {
    /**
     * Every entry point below ends by setting the mode, so opening, minimizing and closing always
     * leave it in a defined state.
     */
    var playerMode by mutableStateOf(PlayerMode.COLLAPSED)
        private set
    var currentVideoId by mutableStateOf<String?>(null)
        private set
    var currentVideoTitle by mutableStateOf<String?>(null)
    var currentVideoAuthor by mutableStateOf<String?>(null)
    var currentThumbnailUrl by mutableStateOf<String?>(null)
        private set

    /** Where playback of the current video starts, in milliseconds (history resumes from it). */
    var startPositionMs = 0L
        private set

    /** Set by the player screen once it has built the player for [currentVideoId]. */
    var currentPlayer by mutableStateOf<Player?>(null)

    fun showPlayer(
        videoId: String,
        title: String?,
        thumbnail: String?,
        author: String?,
        mode: PlayerMode,
        startPositionMs: Long = 0
    ) {
        // Example: while video X plays, showPlayer(X, ..., startPositionMs = 90_000) keeps the
        // player and seeks it to 90 s. showPlayer(Y, ..., 90_000) releases X's player and stores
        // 90_000 for Y's player to start from.
        if (videoId != currentVideoId) {
            releasePlayer()
            currentVideoId = videoId
            currentVideoTitle = title
            currentVideoAuthor = author
            currentThumbnailUrl = thumbnail
            this.startPositionMs = startPositionMs
        } else if (startPositionMs > 0) {
            // A same-video call with no position leaves playback where it is. With no player built
            // yet, the seek is skipped and the stored start position stays as it was.
            currentPlayer?.seekTo(startPositionMs)
        }
        playerMode = mode
    }

    fun expandPlayer() {
        playerMode = PlayerMode.EXPANDED
    }

    fun enterFullscreen() {
        playerMode = PlayerMode.FULLSCREEN
    }

    fun collapseToMini() {
        playerMode = PlayerMode.COLLAPSED
    }

    /** Collapses to the mini player and keeps the given title and picture for it. */
    fun minimize(videoId: String, title: String?, thumbnailUrl: String?) {
        // A minimize for a video that is no longer current only collapses the player. A null title
        // or picture keeps the stored one.
        if (videoId == currentVideoId) {
            title?.let { currentVideoTitle = it }
            thumbnailUrl?.let { currentThumbnailUrl = it }
        }
        playerMode = PlayerMode.COLLAPSED
    }

    fun close() {
        releasePlayer()
        currentVideoId = null
        currentVideoTitle = null
        currentVideoAuthor = null
        currentThumbnailUrl = null
        startPositionMs = 0
        playerMode = PlayerMode.COLLAPSED
    }

    private fun releasePlayer() {
        currentPlayer?.run {
            pause()
            release()
        }
        // Clearing the field after release makes Compose readers drop the released player on their
        // next read.
        currentPlayer = null
    }
}
