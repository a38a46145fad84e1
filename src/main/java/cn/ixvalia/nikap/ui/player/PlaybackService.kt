/*
 * Hosts the NowPlaying media session and its notification inside a MediaSessionService. On
 * creation the service registers itself in NowPlaying.service, sets the notification's small icon
 * and adopts any session that already exists. Controllers are always given that same session. The
 * service stops itself when the task is removed unless playback is set to continue, and it clears
 * the shared reference when destroyed.
 */
package cn.ixvalia.nikap.ui.player

import android.content.Intent
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import cn.ixvalia.nikap.R

/**
 * Service hosting the NowPlaying media session and its notification.
 */
class PlaybackService : MediaSessionService() {
    override fun onCreate() {
        super.onCreate()
        // Once this is set, later attach calls add their session directly instead of starting the
        // service.
        NowPlaying.service = this
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build()
                .apply { setSmallIcon(R.drawable.ic_stat_nikap) }
        )
        // Pick up a session created before the service started
        NowPlaying.activeSession?.let { addSession(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        NowPlaying.activeSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = NowPlaying.activeSession?.player
        // The service stays alive after the task is removed only while playWhenReady is true; with
        // no session it stops.
        if (player == null || !player.playWhenReady) stopSelf()
    }

    override fun onDestroy() {
        // The identity check keeps an older instance that is being destroyed from clearing a newer
        // instance's reference.
        if (NowPlaying.service === this) NowPlaying.service = null
        super.onDestroy()
    }
}
