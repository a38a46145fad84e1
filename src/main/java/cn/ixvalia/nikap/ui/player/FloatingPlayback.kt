/*
 * Keeps one short-video playback running in a movable mini window after its page hands it off, and
 * draws that window. `FloatingPlayback` holds the floating playback, its poster and a copy of its
 * movie. `handOff` takes a playing playback over, `close` detaches and stops it, and `restore`
 * pauses it, closes it and reopens the movie page. `FloatingPlaybackWindow` reads
 * `FloatingPlayback.current` on each composition. In picture-in-picture it draws the video
 * full-frame; otherwise it draws a draggable, edge-snapping, zoomable box whose controls fade in
 * and out. `FloatingHandOff` and `VideoTexture` connect composable lifetimes to this state through
 * disposable helpers.
 */
package cn.ixvalia.nikap.ui.player

import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.cast.PipAutoEnter
import cn.ixvalia.nikap.ui.cast.rememberInPip
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import cn.ixvalia.nikap.ui.tap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Process-wide holder. At most one playback floats at a time, because `handOff` and `starting`
 * close any different playback before another one is used.
 */
object FloatingPlayback {
    /**
     * Compose state, so the window recomposes when it changes. Null means nothing floats, and
     * `FloatingPlaybackWindow` then draws nothing.
     */
    var current by mutableStateOf<ShortPlayback?>(null)
        private set

    /**
     * Drawn over the video only until the first frame arrives, and only when the string is not
     * empty.
     */
    var poster by mutableStateOf("")
        private set

    /**
     * A plain field, not Compose state. It is set only together with `current` and cleared in
     * `close`, so `restore` reopens a movie only while a playback floats.
     */
    private var movie: Movie? = null

    fun owns(playback: ShortPlayback?): Boolean = playback != null && current === playback

    /**
     * Returns false and changes nothing when the playback is null, the pip feature is off in
     * `AppConfig`, or the playback is not playing, has an error or needs a purchase. Handing off
     * the same object twice keeps it running and only refreshes the movie and poster.
     */
    fun handOff(playback: ShortPlayback?, movie: Movie, poster: String = movie.image): Boolean {
        if (playback == null || !AppConfig.show("pip") || !playback.isPlaying ||
            playback.error != null || playback.needsPurchase
        ) {
            return false
        }
        if (current !== null && current !== playback) close()
        // The copy records the episode playing now, so `restore` reopens that episode rather than
        // the one the movie was opened with.
        this.movie = movie.copy(resumeEpisodeId = playback.episodeId)
        this.poster = poster
        // Assigned last, so the window shows up only after the movie and poster are already in
        // place.
        current = playback
        return true
    }

    /** Yeni bir oynatıcı başlamadan önce: farklı bir yüzen oynatıcı kalmışsa kapatılır;
     *  aynı oynatıcıya geri dönülüyorsa dokunulmaz. */
    fun starting(playback: ShortPlayback?) {
        if (current !== null && current !== playback) close()
    }

    /**
     * `current` is cleared before detaching and stopping, so `owns` returns false and the window
     * disappears at once. With nothing floating, the early return makes repeated calls harmless.
     */
    fun close() {
        val playback = current ?: return
        current = null
        movie = null
        NowPlaying.detach(playback)
        playback.stop()
    }

    /**
     * The movie is read into a local first because `close` sets the field to null.
     */
    fun restore() {
        val movie = movie ?: return
        // Önce duraklat, sonra kapat ve filmi aç.
        current?.pause()
        close()
        Nav.openMovie(movie)
    }

    /**
     * Matches when the movie id is equal and the episode id is null or equal. For example, a null
     * episode id matches any episode of that movie, which then triggers `restore` and a true
     * result.
     */
    fun restoreIfShowing(movieId: String, episodeId: String?): Boolean {
        val playback = current ?: return false
        if (
            playback.movieId == movieId &&
            (episodeId == null || episodeId == playback.episodeId)
        ) {
            restore()
            return true
        }
        return false
    }
}

/**
 * The last account scope seen by the window. It starts null, so the first call only records the
 * scope and never closes anything.
 */
private var lastScope: String? = null

/**
 * يقفل المصغّر تلقائياً عند تبدّل الحساب.
 */
private fun closeOnAccountSwitch(scope: String) {
    val prev = lastScope
    lastScope = scope
    // Passing the same scope again does nothing; only a change from one non-null scope to another
    // closes the window.
    if (prev != null && prev != scope) FloatingPlayback.close()
}

/**
 * The remembered state object is updated on every recomposition. The dispose callback therefore
 * sees the latest playback, movie and poster rather than those from the first composition. A null
 * poster becomes an empty string.
 */
@Composable
fun FloatingHandOff(playback: ShortPlayback?, movie: Movie, poster: String? = movie.image) {
    val state = remember { HandOffState() }
    state.playback = playback
    state.movie = movie
    state.poster = poster.orEmpty()
    // Keyed on Unit, so the effect is set up once and its `onDispose` runs only when this
    // composable leaves composition.
    DisposableEffect(Unit) { onDispose { FloatingHandOffDisposable(state).dispose() } }
}

/**
 * نافذة التشغيل العائمة: تُسحَب بالإصبع وتلتصق بالحافة اليسرى أو اليمنى.
 */
@Composable
fun FloatingPlaybackWindow() {
    val playback = FloatingPlayback.current ?: return
    // فصل الجلسات: تبدّل الحساب ⇒ قفل المصغّر.
    val accountScope = Account.scope
    // Keyed on the scope read above, so the check runs again whenever the account scope changes.
    LaunchedEffect(accountScope) { closeOnAccountSwitch(Account.scope) }
    val inPip = rememberInPip()
    // The condition is true only while pip is enabled in `AppConfig` and the playback is playing.
    // The fixed 16 and 9 are passed whatever the video's own ratio is.
    PipAutoEnter(AppConfig.show("pip") && playback.isPlaying, 16, 9)
    if (inPip) {
        // وضع صورة-داخل-صورة: الفيديو يملأ الإطار بدون أزرار.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            VideoTexture(playback, Modifier.fillMaxSize())
        }
        return
    }
    val density = LocalDensity.current
    // The window stays below the status bar with 8dp to spare, and above the navigation bar with
    // 96dp kept clear.
    val topInsetDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 8.dp
    val navBottomDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val bottomInsetDp = navBottomDp + 96.dp
    // A zero or negative aspect falls back to 16:9.
    val videoRatio = playback.videoAspect.takeIf { it > 0f } ?: (16f / 9f)

    // Remembered outside `BoxWithConstraints`, so scale, side and height fraction survive size
    // changes. The window starts at scale 1, docked right and at the bottom.
    val scale = remember { mutableStateOf(1f) }
    val dockedRight = remember { mutableStateOf(true) }
    // الموضع العمودي النسبي: ‎0‎ = أعلى، ‎1‎ = أسفل.
    val yFrac = remember { mutableStateOf(1f) }

    val basePadding = 12.dp
    // Landscape videos get a 200dp base width and portrait videos 124dp, and the height is capped
    // at 240dp. For example, a 16:9 video gives 200/1.78 ≈ 112.5dp, and a 0.4 ratio gives 310dp,
    // which is capped to 240dp.
    val baseWidth = if (videoRatio >= 1f) 200.dp else 124.dp
    val baseHeight = (baseWidth / videoRatio).coerceAtMost(240.dp)
    val currentScale = scale.value
    val windowWidth = baseWidth * currentScale
    val windowHeight = baseHeight * currentScale
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        val marginPx = with(density) { basePadding.toPx() }
        val windowWidthPx = with(density) { windowWidth.toPx() }
        val windowHeightPx = with(density) { windowHeight.toPx() }
        val topBoundPx = with(density) { topInsetDp.toPx() }
        val bottomInsetPx = with(density) { bottomInsetDp.toPx() }
        val boxBaseW = with(density) { baseWidth.toPx() }
        val boxBaseH = with(density) { baseHeight.toPx() }
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        // Both bounds are coerced so that on a screen too small for the window it sits at the
        // margin or the top instead of off-screen.
        val rightX = (screenW - windowWidthPx - marginPx).coerceAtLeast(marginPx)
        val verticalBound = (screenH - windowHeightPx - bottomInsetPx).coerceAtLeast(topBoundPx)
        // The largest scale that still fits inside the margins, clamped to 1–3. At density 3 a
        // 600×337.5px base on a 1080×2400 screen with a 36px margin gives min(1008/600,
        // 2328/337.5) = 1.68.
        val fillScale = minOf((screenW - marginPx * 2) / boxBaseW, (screenH - marginPx * 2) / boxBaseH)
            .coerceIn(1f, 3f)

        // These initial values apply only on first composition; later size or ratio changes are
        // handled by the effect below.
        val posX = remember { Animatable(if (dockedRight.value) rightX else marginPx) }
        val posY = remember { Animatable(topBoundPx + yFrac.value * (verticalBound - topBoundPx)) }
        val scope: CoroutineScope = rememberCoroutineScope()

        LaunchedEffect(constraints.maxWidth, constraints.maxHeight, videoRatio) {
            snapFloatingWindow(posX, rightX, marginPx, posY, topBoundPx, verticalBound, dockedRight, yFrac)
        }

        // The gesture handlers are installed with `pointerInput(Unit)` and never restart, so they
        // read the bounds through this updated state instead of keeping the first values.
        val pipLayoutNow = rememberUpdatedState(PipBounds(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat(), boxBaseW, boxBaseH, fillScale))

        // ‎hideTick‎ يعيد تشغيل مؤثّر الإخفاء عند كل تدخّل.
        val controlsShown = remember { mutableStateOf(true) }
        // Each tap increments this counter, which restarts the hide effect and so its delay.
        val hideTick = remember { mutableStateOf(0) }

        LaunchedEffect(controlsShown.value, hideTick.value) { hideControlsAfterDelay(controlsShown) }

        // يُلصق النافذة بأقرب حافة أفقية ويحصر موضعها العمودي بين الحدّين.
        fun settle() {
            val bounds = pipLayoutNow.value
            val w = bounds.baseWPx * scale.value
            val h = bounds.baseHPx * scale.value
            val targetX = if (posX.value + w / 2f < bounds.screenW / 2f) marginPx else (bounds.screenW - w - marginPx).coerceAtLeast(marginPx)
            val maxY = (bounds.screenH - h - bottomInsetPx).coerceAtLeast(topBoundPx)
            val targetY = posY.value.coerceIn(topBoundPx, maxY)
            // A 1px tolerance decides the side. `yFrac` is set to 0 when there is no vertical
            // room, which avoids dividing by zero.
            dockedRight.value = targetX > marginPx + 1f
            yFrac.value = if (maxY > topBoundPx) (targetY - topBoundPx) / (maxY - topBoundPx) else 0f
            scope.launch { posX.animateTo(targetX, spring(dampingRatio = 0.8f)) }
            scope.launch { posY.animateTo(targetY, spring(dampingRatio = 0.8f)) }
        }
        val settleNow = rememberUpdatedState<() -> Unit> { settle() }

        val boxModifier = Modifier
            .absoluteOffset { IntOffset(posX.value.roundToInt(), posY.value.roundToInt()) }
            .size(windowWidth, windowHeight)
            .shadow(14.dp, RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black)
            .pointerInput(Unit) {
                // While dragging, the position follows the finger without bounds. Clamping and
                // snapping happen only in `settle`, when the drag ends or is cancelled.
                detectDragGestures(onDragEnd = { settleNow.value() }, onDragCancel = { settleNow.value() }) { change, dragAmount ->
                    change.consume()
                    scope.launch {
                        posX.snapTo(posX.value + dragAmount.x)
                        posY.snapTo(posY.value + dragAmount.y)
                    }
                }
            }
            .pointerInput(Unit) {
                // A double-tap switches between scale 1 and the layout's zoom value, then settles
                // so the larger window stays on screen. A single tap toggles the controls.
                detectTapGestures(
                    onDoubleTap = {
                        scale.value = if (scale.value > 1f) 1f else pipLayoutNow.value.maxZoom
                        settleNow.value()
                    },
                    onTap = {
                        controlsShown.value = !controlsShown.value
                        hideTick.value++
                    },
                )
            }
        Box(modifier = boxModifier.semantics { contentDescription = tr("لەيلىمە ئېكران ھالىتىدە") }) {
            VideoTexture(playback, Modifier.fillMaxSize())
            // The poster covers the blank texture until the playback reports its first frame.
            if (!playback.firstFrame && FloatingPlayback.poster.isNotEmpty()) Poster(FloatingPlayback.poster, Modifier.fillMaxSize())
            if (playback.loading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp).align(Alignment.Center), color = Color.White, strokeWidth = 2.dp)
            }
            AnimatedVisibility(
                visible = controlsShown.value,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                    MiniButton(Icons.Rounded.Close, tr("تاقاش"), Modifier.align(AbsoluteAlignment.TopRight)) { FloatingPlayback.close() }
                    MiniButton(Icons.Rounded.OpenInFull, tr("ئەسلىگە قايتۇرۇش"), Modifier.align(AbsoluteAlignment.TopLeft)) { FloatingPlayback.restore() }
                    // تشغيل/إيقاف بالمنتصف.
                    MiniButton(if (playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (playback.isPlaying) tr("توختىتىش") else tr("قويۇش"), Modifier.align(Alignment.Center), big = true) {
                        // Pressing play or pause restarts the auto-hide delay, so the controls
                        // stay visible right after use.
                        hideTick.value++
                        if (playback.isPlaying) playback.pause() else scope.launch { resumePlayback(playback) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MiniButton(icon: ImageVector, label: String, modifier: Modifier, big: Boolean = false, onClick: () -> Unit) {
    // The description is set on the tappable box, which is why the icon below passes a null
    // description.
    Box(
        modifier = modifier.padding(4.dp).size(if (big) 44.dp else 34.dp).clip(CircleShape).tap(onClick).semantics(mergeDescendants = false) { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, modifier = Modifier.size(if (big) 30.dp else 20.dp), tint = Color.White)
    }
}

/**
 * يربط المشغّل بـ TextureView ويعيد الربط عند تبدّل المشغّل أو السطح.
 */
@Composable
fun VideoTexture(playback: ShortPlayback, modifier: Modifier = Modifier) {
    // Holds the view created by the factory, so the effect below can bind it again when the
    // playback changes.
    val viewRef = remember { mutableStateOf<TextureView?>(null) }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also {
                viewRef.value = it
                playback.player.setVideoTextureView(it)
            }
        },
        modifier = modifier,
    )
    val trackedView = viewRef.value
    // Keyed on both the playback and the view. A new playback on the same view gets bound to that
    // view, and `onDispose` receives the previous pair.
    DisposableEffect(playback, trackedView) {
        if (trackedView != null) playback.player.setVideoTextureView(trackedView)
        onDispose { VideoTextureDisposable(trackedView, playback).dispose() }
    }
}
