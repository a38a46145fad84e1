/*
 * Shows a full-screen trailer dialog over the app whenever Trailers.showing holds a URL, title and
 * movie id, and plays that URL with a Media3 ExoPlayer inside a card. TrailerPlayerView builds the
 * player keyed on a reload counter, so the retry button can discard the old player and prepare a
 * new one. A player listener turns playback state into loading, error, resume and speed values,
 * and these drive the spinner, the error overlay and the control row. The position is written to
 * TrailerProgress on close, on disposal, every five seconds and when the app pauses. It is cleared
 * when playback ends or the user restarts.
 */
package cn.ixvalia.nikap.ui.player

import android.graphics.Color as AndroidColor
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.BlackColors
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.LocalCinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.liquidGlass
import cn.ixvalia.nikap.ui.tap
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Draws nothing unless Trailers.showing is set, and provides BlackColors as LocalCinema so every
 * Cinema.colors read inside the player resolves to that palette whatever the surrounding value is.
 */
@Composable
fun TrailerOverlay() {
    // A null value returns before any state or player is created; otherwise the triple is split
    // into url, title and movieId.
    val (url, title, movieId) = Trailers.showing ?: return
    CompositionLocalProvider(LocalCinema provides BlackColors) {
        // The view saves and pauses before it calls this callback.
        TrailerPlayerView(url, title, movieId) { Trailers.close() }
    }
}

/**
 * Hosts one trailer session; all of its state lives in remember slots, so it starts fresh each
 * time it enters composition.
 */
@Composable
private fun TrailerPlayerView(url: String, title: String, movieId: String, onClose: () -> Unit) {
    val c = Cinema.colors
    val ctx = LocalContext.current
    // Retry counter; each increment changes the key of the remembered player below, which produces
    // a new ExoPlayer and re-runs every effect keyed on player.
    var reload by remember { mutableStateOf(0) }
    // True until the first STATE_READY and again whenever the player buffers; save() refuses to
    // write while it is set.
    var loading by remember { mutableStateOf(true) }
    // Non-null message shown over the video; while set it hides the spinner and the control row.
    var error by remember { mutableStateOf<String?>(null) }
    // Seconds at which the player stood on its first READY, shown as a resume label; null when
    // that position was 0 or after a restart.
    var resumedAt by remember { mutableStateOf<Double?>(null) }
    // Mirrors the player's speed; both the menu and onPlaybackParametersChanged update it, so the
    // label and the checkmark follow the player.
    var rate by remember { mutableFloatStateOf(1f) }
    var rateOpen by remember { mutableStateOf(false) }

    // Rebuilt only when reload changes; the previous instance is released by the DisposableEffect
    // keyed on player.
    val player = remember(reload) {
        // Cross-protocol redirects are allowed, so a URL that redirects between http and https
        // still loads.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Gazir-Android/1.0.0")
            .setAllowCrossProtocolRedirects(true)
        val p = ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        val itemBuilder = MediaItem.Builder().setUri(url)
        // Pick the MIME type from the suffix of the URL path
        val path = url.substringBefore('?').lowercase()
        when {
            path.endsWith(".mp4") -> itemBuilder.setMimeType(MimeTypes.VIDEO_MP4)
            path.endsWith(".m3u8") -> itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        // Starts where this trailer last stopped (TrailerProgress keeps only a position well inside it).
        p.setMediaItem(itemBuilder.build(), ((TrailerProgress.position(movieId, url) ?: 0.0) * 1000).toLong())
        // prepare() only starts loading; the listener calls play() on the first READY.
        p.prepare()
        p
    }

    // Stores the playback position, but only once something is actually playing
    fun save() {
        // Duration is C.TIME_UNSET until the media is known, and it can be 0, so both cases are
        // rejected.
        val d = player.duration
        if (!loading && d != C.TIME_UNSET && d > 0) {
            // Both values are stored in seconds: at 45,500 ms of 120,000 ms the call receives 45.5
            // and 120.0.
            TrailerProgress.save(movieId, url, player.currentPosition / 1000.0, d / 1000.0)
        }
    }

    // Saving comes before pause and onClose so the latest position is read while the player is
    // still live; disposal saves once more.
    fun close() {
        save()
        player.pause()
        onClose()
    }

    // Keyed on player, so after a retry the flags reset for the new instance and the old one is
    // saved, unhooked and released in onDispose.
    DisposableEffect(player) {
        loading = true; error = null; resumedAt = null; rate = player.playbackParameters.speed
        // Local to this effect, so play() is issued once per player instance; later READY states
        // after seeks or rebuffering only clear loading and error.
        var started = false
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> loading = true
                    Player.STATE_READY -> {
                        loading = false; error = null
                        if (!started) {
                            started = true
                            // A non-zero position at the first READY means playback begins partway
                            // in; for example, 83,000 ms sets resumedAt to 83.0.
                            val pos = player.currentPosition
                            if (pos > 0) resumedAt = pos / 1000.0
                            player.play()
                        }
                    }
                    // Reaching the end clears this movie's stored progress.
                    Player.STATE_ENDED -> TrailerProgress.clear(movieId)
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Recovers from a transient error: if the player starts playing again while the
                // overlay is up, the overlay and spinner are cleared.
                if (isPlaying && error != null) { loading = false; error = null }
            }
            override fun onPlaybackParametersChanged(params: PlaybackParameters) {
                rate = params.speed
            }
            // Any playback error stops the spinner and shows a fixed message; the overlay's retry
            // button builds a new player.
            override fun onPlayerError(e: PlaybackException) {
                loading = false
                error = tr("ئوينىتىشتا خاتالىق كۆرۈلدى")
            }
        }
        player.addListener(listener)
        // save() reads the player's position and duration, so it must run before release.
        onDispose {
            save()
            player.removeListener(listener)
            player.release()
        }
    }

    // Periodically stores the playback position
    LaunchedEffect(player) {
        // Loops until the effect is cancelled, which happens when player changes or the view
        // leaves composition.
        while (true) {
            // Writes at most every five seconds; save() skips the write while loading.
            delay(5000)
            save()
        }
    }

    // Save and pause when the app goes to the background
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-registered if the lifecycle owner or the player changes, so the observer always refers to
    // the current player.
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_PAUSE) {
                // Stores the position before pausing on ON_PAUSE; nothing here resumes playback
                // when the app returns.
                save()
                player.pause()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // System back takes the same close path as the X button and the backdrop.
    BackHandler { close() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = .82f))
            .tap { close() }, // tapping the backdrop closes the player
    ) {
        // Below 350 dp of width the restart and speed controls are stacked instead of placed side
        // by side.
        val compact = maxWidth < 350.dp
        Column(
            Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the matching spacer at the end, this splits free height so the card
            // sits vertically centered.
            Spacer(Modifier.weight(1f))
            // The card is capped at 560 dp wide; the same 18 dp rounded shape is used for shadow,
            // clip, glass effect and border so that their edges line up.
            Column(
                Modifier
                    .widthIn(max = 560.dp).fillMaxWidth()
                    .shadow(20.dp, RoundedCornerShape(18.dp))
                    .clip(RoundedCornerShape(18.dp))
                    .liquidGlass(RoundedCornerShape(18.dp))
                    .border(1.dp, c.accent.copy(alpha = .2f), RoundedCornerShape(18.dp))
                    .tap { }, // taps inside the card must not close it
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                // header: label, title and close button
                AppDirection {
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                            Text(tr("تەشۋىقات فىلىمى"), color = c.link, fontSize = 12.sp)
                            // Long titles are cut to a single line with an ellipsis.
                            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Gives a 44 dp touch target around an 18 dp icon; it closes through the
                        // same save-and-pause path.
                        Box(
                            Modifier
                                .size(44.dp)
                                .clip(CircleShape).background(Color.White.copy(alpha = .08f))
                                .tap { close() }
                                .semantics { contentDescription = tr("تاقاش") },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Rounded.Close, null, Modifier.size(18.dp), tint = Color.White) }
                    }
                }

                // 16:9 video area
                Ltr {
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
                        contentAlignment = Alignment.Center,
                    ) {
                        // factory runs once per view, while update runs on recomposition and
                        // assigns the current player, so after a retry the same PlayerView shows
                        // the new instance.
                        AndroidView(
                            factory = {
                                PlayerView(it).apply {
                                    useController = true
                                    // A black shutter keeps the area black until the first frame
                                    // is drawn.
                                    setShutterBackgroundColor(AndroidColor.BLACK)
                                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                }
                            },
                            update = { it.player = player },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // loading spinner
                        if (loading && error == null) {
                            // Shown only while loading with no error; the error overlay replaces
                            // it.
                            CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
                        }
                        // error overlay with a retry button
                        error?.let { msg ->
                            Column(
                                Modifier.fillMaxSize().background(Color.Black.copy(alpha = .85f)).padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                AppDirection { Text(msg, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center) }
                                // Retry increments reload, which rebuilds the player; the new
                                // effect then resets loading, error and resumedAt.
                                Box(
                                    Modifier.heightIn(min = 36.dp).clip(RoundedCornerShape(50)).background(c.accent)
                                        .tap { reload += 1 }.padding(horizontal = 16.dp),
                                    contentAlignment = Alignment.Center,
                                ) { Text(tr("قايتا سىناش"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
                // The controls stay hidden until the player is ready with no error, and they
                // disappear again while it buffers.
                if (!loading && error == null) {
                    AppDirection {
                        Column(
                            Modifier.fillMaxWidth().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Seconds are split into minutes and zero-padded seconds: 83.0 gives 1
                            // and "23"; Locale.US keeps the digits ASCII whatever the device
                            // locale is.
                            resumedAt?.let { Text(tr("داۋاملاشقان ئورۇن: {0}:{1}", (it.toInt() / 60), String.format(Locale.US, "%02d", it.toInt() % 60)), color = c.secondary, fontSize = 12.sp) }

                            // restarts the trailer from the beginning and forgets the saved position
                            val restartButton: @Composable () -> Unit = {
                                Row(
                                    Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp))
                                        .background(Color.White.copy(alpha = .1f))
                                        .tap {
                                            // The stored position and the resume label are cleared
                                            // before the seek to 0, then play() resumes in case
                                            // the player was paused or ended.
                                            TrailerProgress.clear(movieId)
                                            resumedAt = null
                                            player.seekTo(0)
                                            player.play()
                                        }
                                        .padding(horizontal = 14.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(Icons.Rounded.Replay, null, Modifier.size(18.dp), tint = c.link)
                                    Text(tr("باشتىن قويۇش"), color = c.link, fontSize = 14.sp)
                                }
                            }

                            // playback speed button with its menu
                            val speedControl: @Composable () -> Unit = {
                                Box {
                                    Box(
                                        Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(50))
                                            .background(Color.White.copy(alpha = .08f))
                                            .tap { rateOpen = true }.padding(horizontal = 14.dp)
                                            .semantics { contentDescription = tr("قويۇش سۈرئىتى") },
                                        contentAlignment = Alignment.Center,
                                    ) { Text(speedText(rate), color = Color.White, fontSize = 14.sp) }
                                    // The menu anchors to the enclosing Box; picking a speed
                                    // applies it to the player, updates rate and closes the menu.
                                    DropdownMenu(expanded = rateOpen, onDismissRequest = { rateOpen = false }) {
                                        // Fixed choices; the checkmark marks the entry equal to
                                        // rate, so a speed outside this list shows no check.
                                        listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                                            DropdownMenuItem(
                                                text = { Text(speedText(speed)) },
                                                onClick = {
                                                    rate = speed
                                                    player.setPlaybackSpeed(speed)
                                                    rateOpen = false
                                                },
                                                leadingIcon = { if (speed == rate) Icon(Icons.Rounded.Check, null) },
                                            )
                                        }
                                    }
                                }
                            }

                            // In compact mode both controls go straight into the centered column,
                            // one under the other.
                            if (compact) {
                                restartButton()
                                speedControl()
                            } else {
                                // On wider screens the two controls sit in one row, 12 dp apart
                                // and vertically centered.
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    restartButton()
                                    speedControl()
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Formats a playback speed, e.g. "1×" or "1.25×". */
private fun speedText(v: Float): String = (if (v == v.toInt().toFloat()) v.toInt().toString() else "$v") + "×"

/** Stores the trailer's position, once something is actually playing (as TrailerPlayerView's save). */
internal fun saveTrailerPosition(player: ExoPlayer, movieId: String, url: String, loading: MutableState<Boolean>) {
    val d = player.duration
    if (!loading.value && d != C.TIME_UNSET && d > 0) TrailerProgress.save(movieId, url, player.currentPosition / 1000.0, d / 1000.0)
}
