/*
 * Keeps one media session pointed at whichever ShortPlayback was last attached, so the
 * notification and lock screen controls drive that playback. attach builds metadata, returns early
 * when the same playback comes back with equal metadata, then either creates the session or swaps
 * in a new player, and finally starts PlaybackService or hands the session to the running one. The
 * service, session, current playback and metadata are shared state; PlaybackService fills in
 * service itself and adopts activeSession when it starts. detach and release clear that state and
 * stop the service, while Wrapper turns session commands into ShortPlayback calls, converting
 * milliseconds to seconds.
 */
package cn.ixvalia.nikap.ui.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import cn.ixvalia.nikap.MainActivity
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Exposes the currently playing video through a single MediaSession so it can be
 * controlled from the notification and lock screen, with 15-second skip buttons.
 */
object NowPlaying {
    /**
     * Set by PlaybackService.onCreate and cleared in its onDestroy; null means attach must start
     * the service rather than add the session to it.
     */
    internal var service: PlaybackService? = null
    private var session: MediaSession? = null
    private var current: ShortPlayback? = null
    /**
     * Compared together with current so that a repeated attach can return without rebuilding
     * anything.
     */
    private var meta: MediaMetadata = MediaMetadata.EMPTY
    private val main = Handler(Looper.getMainLooper())

    internal val activeSession: MediaSession? get() = session

    fun attach(context: Context, playback: ShortPlayback, title: String, episode: String = "", poster: String = "") {
        val app = context.applicationContext
        // Runs before the early-return check, so it is called on every attach, including repeated
        // ones.
        FloatingPlayback.starting(playback)
        // Only https artwork is passed to the session
        val artwork = JsonValue.url(poster)?.takeIf { it.startsWith("https://") }

        val metadata = MediaMetadata.Builder()
            .setTitle(title.ifEmpty { "NIKAP" })
            .setDisplayTitle(title.ifEmpty { "NIKAP" })
            .apply { if (episode.isNotEmpty()) setArtist(tr("{0}-قىسىم", episode)) }
            .apply { if (artwork != null) setArtworkUri(Uri.parse(artwork)) }
            .setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO)
            .build()

        // MediaMetadata compares by value, so a recomposition with the same playback and the same
        // title, episode and poster returns here.
        if (current === playback && metadata == meta && session != null) return
        current = playback
        meta = metadata

        // The metadata is fixed inside the wrapper, so assigning a new wrapper is how changed
        // metadata reaches the session.
        val sessionPlayer = Wrapper(playback, metadata)
        try {
            val s = session
            if (s == null) {
                val open = PendingIntent.getActivity(
                    app, 7401,
                    Intent(app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val created = MediaSession.Builder(app, sessionPlayer)
                    .setId("nikap.nowplaying")
                    .setSessionActivity(open)
                    .build()
                // Buttons are set only when the session is created; later attaches keep them.
                created.setMediaButtonPreferences(buttons())
                session = created
            } else {
                // Reusing the existing session keeps the same id and session activity.
                s.player = sessionPlayer
            }
        } catch (_: Exception) { return }

        // Start the service if it isn't running yet, otherwise hand it the session
        val svc = service
        if (svc == null) {
            // The new service's onCreate picks up the session through activeSession.
            try { app.startService(Intent(app, PlaybackService::class.java)) } catch (_: Exception) { }
        } else {
            // A service that is already running does not see new sessions on its own, so the
            // session is added here.
            session?.let { svc.addSession(it) }
        }
    }

    /** Releases the session if it belongs to this playback and the floating player doesn't own it. */
    fun detach(playback: ShortPlayback?) {
        // Only the currently attached playback can release the session, so a screen disposing
        // after another playback attached leaves it alone.
        if (playback == null || current !== playback) return
        if (FloatingPlayback.owns(playback)) return
        release()
    }

    /**
     * State is cleared first, so the next attach builds a fresh session and activeSession returns
     * null during teardown.
     */
    internal fun release() {
        current = null
        meta = MediaMetadata.EMPTY
        val s = session ?: return
        session = null
        // The session is removed from the service before it is released; failures in either step
        // are ignored.
        service?.let { try { it.removeSession(s) } catch (_: Exception) { } }
        try { s.release() } catch (_: Exception) { }
        // Stop the service once the session is gone
        main.post { service?.stopSelf() }
    }

    /**
     * These buttons map to the player's seek back and forward commands, which Wrapper implements
     * as 15-second jumps.
     */
    private fun buttons() = listOf(
        // 15-second skip back icon
        CommandButton.Builder(0xFE059)
            .setPlayerCommand(Player.COMMAND_SEEK_BACK)
            .setDisplayName(tr("15 سېكۇنت كەينىگە"))
            .setSlots(CommandButton.SLOT_BACK)
            .build(),
        // 15-second skip forward icon
        CommandButton.Builder(0xFE056)
            .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
            .setDisplayName(tr("15 سېكۇنت ئالدىغا"))
            .setSlots(CommandButton.SLOT_FORWARD)
            .build(),
    )

    /** Forwards session commands to ShortPlayback; skips move by 15 seconds. */
    private class Wrapper(private val playback: ShortPlayback, private val md: MediaMetadata) :
        ForwardingPlayer(playback.player) {
        // Reports the metadata captured at construction instead of the wrapped player's.
        override fun getMediaMetadata(): MediaMetadata = md
        // MainScope runs resume in a coroutine on the main dispatcher.
        override fun play() { MainScope().launch { playback.resume() } }
        override fun pause() { playback.pause() }
        // Routes this request through play or pause, so it uses the same resume and pause paths.
        override fun setPlayWhenReady(playWhenReady: Boolean) { if (playWhenReady) play() else pause() }
        // Converts milliseconds to seconds, for example 90500 ms becomes 90.5.
        override fun seekTo(positionMs: Long) { playback.seekTo(positionMs / 1000.0) }
        // The media item index is not used; only the position is applied.
        override fun seekTo(mediaItemIndex: Int, positionMs: Long) { playback.seekTo(positionMs / 1000.0) }
        // Clamped at zero, for example a position of 10000 ms gives -5000, which becomes 0.0
        // seconds.
        override fun seekBack() { playback.seekTo(((currentPosition - SKIP_MS).coerceAtLeast(0)) / 1000.0) }
        override fun seekForward() {
            val d = duration
            val p = currentPosition + SKIP_MS
            // Stops one second before the end, for example a duration of 60000 and a position of
            // 50000 give 59.0 seconds; when the duration is not positive the target is left
            // unclamped.
            playback.seekTo((if (d > 0) p.coerceAtMost(d - 1000) else p) / 1000.0)
        }
        override fun stop() { playback.pause() }
        // Both increments report SKIP_MS, which matches the jumps made in seekBack and
        // seekForward.
        override fun getSeekBackIncrement(): Long = SKIP_MS
        override fun getSeekForwardIncrement(): Long = SKIP_MS
    }

    private const val SKIP_MS = 15_000L
}

/**
 * Invisible composable that attaches the given playback to the media session.
 */
@Composable
fun NowPlayingCard(playback: ShortPlayback?, title: String, episode: String = "", poster: String = "") {
    val context = LocalContext.current
    // The effect relaunches when any key changes; a null playback neither attaches nor detaches
    // anything.
    LaunchedEffect(playback, title, episode, poster) {
        if (playback != null) NowPlaying.attach(context, playback, title, episode, poster)
    }
}
