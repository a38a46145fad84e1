/*
 * Wraps a Media3 ExoPlayer for one video URL, exposes its events as Compose state, and draws and
 * controls it with composables. HotVideo builds and prepares the player when constructed.
 * VideoSurface attaches the player to a TextureView sized from aspect. MutedClip keeps a looping
 * instance per URL, releases it through MutedClipDisposable, and plays or pauses it from its
 * paused flag and the app lifecycle. HotProgressBar polls position and duration, lets a tap or
 * drag seek, and formats times with hotClock.
 */
package cn.ixvalia.nikap.ui.hot

import android.content.Context
import android.view.TextureView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import cn.ixvalia.nikap.core.PlayPass
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.FeedIcons
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Construction starts loading at once because init calls prepare, but playback waits for play().
 * The object owns its player, and release() must be called once the player is no longer needed.
 * After release no state field changes again, because the listener is removed first.
 */
class HotVideo(
    context: Context,
    url: String,
    loop: Boolean,
    playPass: String? = null,
) {
    /**
     * Every HTTP request sends a fixed user agent and the headers PlayPass.headers returns for
     * playPass. Redirects between http and https are followed.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("Gazir-Android/1.0.0")
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(PlayPass.headers(playPass)),
            ),
        )
        .build()

    /**
     * Width over height of the shown picture, corrected by the pixel ratio. It stays null until a
     * non-zero size arrives, and VideoSurface then fills its box instead.
     */
    var aspect by mutableStateOf<Float?>(null)
        private set
    /**
     * Becomes true at the first frame and is never reset.
     */
    var rendered by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    /**
     * Starts true because the player is idle until preparation finishes.
     */
    var buffering by mutableStateOf(true)
        private set
    /**
     * Stays true once any error arrives; nothing here clears it.
     */
    var failed by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    // 记录调用方是否希望播放，与播放器的实际状态分开保存。
    var wantsPlay = true
    /**
     * Maps straight to player volume: 0 when muted, 1 otherwise.
     */
    var muted = false
        set(value) {
            field = value
            player.volume = if (value) 0f else 1f
        }

    private val listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Example: 1920x1080 with pixel ratio 1 gives about 1.78. 720x1080 with pixel
                // ratio 1.333 gives 960/1080, about 0.89.
                aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        }

        override fun onRenderedFirstFrame() {
            rendered = true
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing = isPlaying
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // IDLE also counts as buffering, so the flag stays true before preparation and after
            // an error stops the player.
            buffering = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
            ended = playbackState == Player.STATE_ENDED
        }

        override fun onPlayerError(error: PlaybackException) {
            failed = true
        }
    }

    init {
        player.addListener(listener)
        // The query is cut off before checking the extension. For example, "x/B.M3U8?t=1" becomes
        // "x/b.m3u8" and is marked as HLS.
        val lowerUrl = url.substringBefore('?').lowercase(Locale.US)
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .apply {
                    // 去掉查询串后以 .m3u8 结尾时显式标为 HLS。
                    if (lowerUrl.endsWith(".m3u8")) setMimeType(MimeTypes.APPLICATION_M3U8)
                }
                .build(),
        )
        // With REPEAT_MODE_ONE the item restarts at its end, so ended normally stays false for
        // looping clips.
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.prepare()
    }

    fun release() {
        // The listener is removed before release so no state writes follow the release.
        player.removeListener(listener)
        player.release()
    }

    fun play() {
        wantsPlay = true
        player.play()
    }

    fun pause() {
        wantsPlay = false
        player.pause()
    }
}

/** سىن كۆرگۈچ. نىسبەت بولمىسا كاتەكچىنى تولدۇرىدۇ؛ بار بولسا fill بويىچە
 *  كاتەكچىنى قاپلايدۇ ياكى ئىچىگە سىغدۇرىدۇ. */
@Composable
fun VideoSurface(video: HotVideo, fill: Boolean, modifier: Modifier = Modifier) {
    // Example in a 400x800 dp box with aspect 1.78, where wide is true. With fill=true, fill
    // equals wide, so the size is about 1422x800 and the sides are clipped, which covers the box.
    // With fill=false the size is 400x225, which fits inside the box.
    BoxWithConstraints(
        modifier = modifier.clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        val aspect = video.aspect
        // Zero constraints would make the ratio divide by zero, so that case also falls back to
        // filling.
        val sizeModifier = if (aspect != null && maxHeight > 0.dp && maxWidth > 0.dp) {
            val wide = aspect > maxWidth / maxHeight
            val (w, h) = if (fill == wide) {
                val h = maxHeight
                val w = h * aspect
                w to h
            } else {
                val w = maxWidth
                val h = w / aspect
                w to h
            }
            // requiredSize lets the view grow past the box's constraints; clipToBounds above cuts
            // off the overflow.
            Modifier.requiredSize(w, h)
        } else Modifier.fillMaxSize()
        val player = video.player
        // update attaches the view to the player on each update pass. onRelease detaches it so the
        // player stops drawing into a discarded view.
        AndroidView(
            factory = { TextureView(it) },
            modifier = sizeModifier,
            onRelease = { player.clearVideoTextureView(it) },
            update = { player.setVideoTextureView(it) },
        )
    }
}

/** ئەپ RESUMED ھالىتىدە بولسا true قايتۇرىدۇ. */
@Composable
fun rememberAppResumed(): Boolean {
    val owner = LocalLifecycleOwner.current
    val state by owner.lifecycle.currentStateAsState()
    // A STARTED but not RESUMED lifecycle counts as false.
    return state.isAtLeast(Lifecycle.State.RESUMED)
}

/** url دىكى سىننى قويىدۇ؛ paused بولسا ياكى ئەپ ئارقىغا ئۆتسە توختايدۇ. */
@Composable
fun MutedClip(url: String, muted: Boolean, paused: Boolean, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // A new player is built only when url changes. It starts muted until the effect below applies
    // the muted argument.
    val video = remember(url) { HotVideo(ctx, url, loop = true).apply { this.muted = true } }
    // Runs its disposal when the video instance changes or leaves composition, which releases that
    // instance's player.
    DisposableEffect(video) { MutedClipDisposable(video) }
    val resumed = rememberAppResumed()
    LaunchedEffect(video, muted) { video.muted = muted }
    LaunchedEffect(video, paused, resumed) {
        // Pausing goes through player.pause directly, so wantsPlay keeps its value. Resuming goes
        // through play(), which sets it true.
        if (paused || !resumed) video.player.pause() else video.play()
    }
    VideoSurface(video, fill = true, modifier = modifier.fillMaxSize())
}

@Composable
fun HotPauseButton(paused: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    Box(
        modifier = modifier
            .size(56.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown().consume()
                    // Toggles only when the press ends with a real release, not a cancellation.
                    if (waitForUpOrCancellationCompat()) onToggle()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        val shadow = Color.Black.copy(alpha = 0.5f)
        val (icon, desc) = if (paused) FeedIcons.PlayCircleFill to tr("قويۇش") else FeedIcons.PauseCircleFill to tr("توختىتىش")
        Icon(icon, contentDescription = desc,
            modifier = Modifier.size(45.dp).shadow(6.dp, CircleShape, ambientColor = shadow, spotColor = shadow),
            tint = Color.White)
    }
}

/** قويۇپ بېرىشنى كۈتىدۇ؛ قويۇپ بېرىلسە ئۆزگىرىشنى ئىستېمال قىلىپ true قايتۇرىدۇ. */
internal suspend fun AwaitPointerEventScope.waitForUpOrCancellationCompat(): Boolean {
    // A null result means the gesture was cancelled, for example by leaving bounds or by another
    // handler consuming it.
    val change = waitForUpOrCancellation()
    if (change != null) change.consume()
    return change != null
}

@Composable
fun HotProgressBar(video: HotVideo, paused: Boolean, modifier: Modifier = Modifier,
                   touchHeight: Dp = 40.dp) {
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }
    // dragFrac is the finger position during a drag. settleFrac holds the seek target briefly
    // after release, so the bar does not jump back to the stale polled position.
    var dragFrac by remember { mutableStateOf<Float?>(null) }
    var settleFrac by remember { mutableStateOf<Float?>(null) }
    // Incremented once per seek so the settle timer below restarts.
    var seekTick by remember { mutableIntStateOf(0) }
    val scale = remember { mutableFloatStateOf(1f) }

    LaunchedEffect(video) {
        while (true) {
            pos = video.player.currentPosition
            // An unknown duration is negative, so it is stored as 0 and the bar stays empty.
            dur = video.player.duration.let { if (it > 0) it else 0L }
            delay(250)
        }
    }
    // سەكرەشتىن كېيىن settleFrac نى بىر ئاز ۋاقىت ساقلاپ، ئاندىن تازىلايدۇ
    LaunchedEffect(seekTick) {
        if (seekTick != 0) {
            delay(1200)
            settleFrac = null
        }
    }

    val dragging = dragFrac != null
    val expanded = paused || dragging
    // Priority is drag, then settle, then the polled position. Example: pos 30000 with dur 120000
    // gives 0.25.
    val frac = dragFrac
        ?: settleFrac
        ?: if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f

    val trackH by animateDpAsState(if (dragging) 4.dp else if (expanded) 3.dp else 2.dp,
        label = "line")
    val knobSize by animateDpAsState(if (dragging) 16.dp else 12.dp,
        label = "knob")

    // تارتقۇچ ھەمىشە سولدىن ئوڭغا ماڭىدۇ
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (expanded && dur > 0) {
                val labelStyle = TextStyle(
                    color = Color.White,
                    fontSize = if (dragging) 13.sp else 11.sp,
                    shadow = Shadow(color = Color(0x99000000), blurRadius = 4f),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // While dragging this shows the target time, not the playing time.
                    Text(text = hotClock((frac * dur).toLong()), style = labelStyle)
                    Box(modifier = Modifier.weight(1f))
                    Text(text = hotClock(dur), style = labelStyle.copy(
                        color = Color.White.copy(alpha = 0.85f)))
                }
            }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(touchHeight)
                .pointerInput(video) {
                    awaitEachGesture {
                        // Presses already consumed elsewhere still start a drag here.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        val w = size.width.toFloat()
                        // Maps x to a 0..1 fraction; a zero width gives 0.
                        fun frac(x: Float) = if (w > 0f) (x / w).coerceIn(0f, 1f) else 0f
                        var fr = frac(down.position.x)
                        dragFrac = fr
                        scale.floatValue = 0.72f
                        while (true) {
                            // If the tracked pointer is gone from the event, the drag ends with
                            // the last fraction.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                ?: break
                            if (change.changedToUpIgnoreConsumed()) break
                            fr = frac(change.position.x)
                            dragFrac = fr
                            change.consume()
                        }
                        scale.floatValue = 1f
                        dragFrac = null
                        // dur is read at release. Example: fr 0.5 with dur 120000 seeks to 60000.
                        // An unknown duration means no seek.
                        if (dur > 0) {
                            pos = (fr * dur).toLong()
                            video.player.seekTo(pos)
                            settleFrac = fr
                            seekTick++
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                val fillW = maxWidth * frac
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(trackH)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.28f)))
                Box(modifier = Modifier
                    .width(fillW.coerceAtLeast(trackH))
                    .height(trackH)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White))
                if (expanded) {
                    // Centers the knob on the fill end but keeps it inside the track. Example:
                    // width 300 dp with a 12 dp knob; frac 0 gives -6, clamped to 0, and frac 1
                    // gives 294, clamped to 288.
                    val dotX = (fillW - knobSize / 2).coerceIn(0.dp, (maxWidth - knobSize).coerceAtLeast(0.dp))
                    Box(modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = dotX)
                        .size(knobSize)
                        .shadow(2.dp, CircleShape)
                        .clip(CircleShape)
                        .background(Color.White))
                }
            }
        }
        }
    }
}

/**
 * Clamps to 0..240 hours, drops milliseconds and prints h:m:s. Example: 3725999 ms becomes 3725 s,
 * which is 01:02:05.
 */
internal fun hotClock(ms: Long): String {
    // ئەڭ كۆپ 240 سائەت
    val total = (ms.coerceIn(0L, 240 * 3_600_000L) / 1000).toInt()
    val h = total / 3600
    val m = total / 60 % 60
    val s = total % 60
    return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
}
