package me.norderio.fenvinia.service

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import me.norderio.fenvinia.MainActivity
import me.norderio.fenvinia.ui.state.PlayerState

class MediaPlaybackService : MediaSessionService() {
    /**
     * Stays null until setPlayer runs, so onGetSession refuses controllers that connect before
     * then.
     */
    private var mediaSession: MediaSession? = null

    @UnstableApi
    override fun onCreate() {
        super.onCreate()
        // MediaSession будет создан при первой активации через setPlayer()
    }

    @UnstableApi
    fun setPlayer(player: Player) {
        // Освобождаем старый MediaSession если есть
        mediaSession?.let {
            // Media3 does not allow two live sessions with the same ID. The old one must be
            // released before the next is built.
            it.release()
        }
        // Создаем новый MediaSession с переданным player
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .build()
    }

    /** Started by the player screen once it has built the player; the session wraps that player. */
    @UnstableApi
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        PlayerState.currentPlayer?.let { setPlayer(it) }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Returning null rejects the connecting controller.
        return mediaSession
    }

    @UnstableApi
    override fun onDestroy() {
        mediaSession?.let {
            it.release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
