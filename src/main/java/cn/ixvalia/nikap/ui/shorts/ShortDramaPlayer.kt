/*
 * Plays a drama's short episodes in a full-screen Compose page. openShortDrama pushes
 * ShortDramaPlayer onto Nav, and that screen wraps one ShortDramaPage with a glass back button and
 * two edge-swipe strips. ShortDramaPage keeps all page state in remembered MutableState holders
 * and hands them to the top-level helpers, so loadDetails, beginPlayback, changeEpisode,
 * toggleLike and toggleFavorite write their results straight into the UI. Each way of reaching an
 * episode (initial start, auto-advance, the picker, a login retry or a vertical swipe through
 * VerticalSwipeStack) ends in beginPlayback, which first cancels and stops the previous
 * ShortPlayback. Network answers are applied only while Account.scope still equals the value
 * captured before the request. ShortPlayerStage draws the video, gestures, progress bar and centre
 * state, and ShortDramaPageOverlay draws the title, action rail, details error and notices above
 * it.
 */
package cn.ixvalia.nikap.ui.shorts

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.GlassOverVideo
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.account.LocalLibrary
import cn.ixvalia.nikap.ui.comments.CommentsSheet
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.liquidGlass
import cn.ixvalia.nikap.ui.purchase.EpisodePurchaseButton
import cn.ixvalia.nikap.ui.tap
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * An explicit episodeId wins. With null, the movie's resumeEpisodeId is used. beginPlayback keeps
 * that value current through LocalLibrary.visit, so reopening an entry lands on the last played
 * episode.
 */
fun openShortDrama(movie: Movie, episodeId: String? = null) {
    Nav.push { ShortDramaPlayer(movie, episodeId ?: movie.resumeEpisodeId) }
}

/**
 * Standalone screen pushed on Nav. The page is active only while this screen is on top of the
 * stack, so pushing any screen over it (for example login from the rail) stops playback. Popping
 * back restarts it through ShortDramaPage's LaunchedEffect keyed on active.
 */
@Composable
fun ShortDramaPlayer(movie: Movie, initialEpisodeId: String? = null) {
    // Taille de la pile à l'ouverture : tant que rien n'est empilé au-dessus, le lecteur est au sommet.
    val rootAtOpen = remember { Nav.stack.size }
    // Example: opened with a stack of 3, pushing login makes the size 4, so atRoot is false until
    // that screen is popped and the size is back to 3.
    val atRoot = Nav.stack.size <= rootAtOpen
    // One back action is shared by the glass button and both edge strips.
    val back: () -> Unit = { Nav.back() }
    // The black backdrop shows wherever neither poster nor video covers the screen.
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        GlassOverVideo()
        Box(
            Modifier.fillMaxSize().glassSource(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Positional arguments are active = atRoot, the initial episode, autoStart = true,
            // swipesEpisodes = true and feedMode = false. autoPlayNext stays true and
            // onFullEpisode stays null, so the title column is always shown and no full-episode
            // capsule appears.
            ShortDramaPage(movie, atRoot, initialEpisodeId, true, true, false)
        }
        // Le retour est un verre Liquid par-dessus la vidéo.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            ForceDark(true) {
                // Placed after the page in the same Box, the button draws above the video and is
                // hit before the page's gesture layer.
                Box(
                    Modifier.statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .size(48.dp)
                        .liquidGlass(CircleShape)
                        .tap(back),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(NikapIcons.chevronLeft, tr("قىسقا فىلىم تىزىملىكىگە قايتىش"), Modifier.size(24.dp), tint = Color.White)
                }
            }
            // Glisser depuis l'un ou l'autre bord referme le lecteur.
            EdgeSwipe(fromLeft = true, back, Modifier.align(Alignment.CenterStart))
            // With fromLeft = false the right-edge strip counts leftward finger travel, so both
            // strips trigger on a swipe toward the screen centre.
            EdgeSwipe(fromLeft = false, back, Modifier.align(Alignment.CenterEnd))
        }
    }
}

/**
 * Tint of a lit like icon on the rail and of every double-tap heart in HeartBurst.
 */
private val LikeRed = Color(0xFFFF2D55)

/**
 * Tint of the favourite star on the rail while the movie is favourited.
 */
private val FavoriteYellow = Color(0xFFFFC300)

// Narrow strip along a screen edge: dragging away from the edge past the threshold triggers onBack.
@Composable
private fun EdgeSwipe(fromLeft: Boolean, onBack: () -> Unit, modifier: Modifier) {
    val density = LocalDensity.current
    // The strip starts 120 dp down and is 24 dp wide for the rest of the height.
    Box(
        modifier
            .padding(top = 120.dp)
            .width(24.dp)
            .fillMaxHeight()
            .pointerInput(Unit) {
                // Converted once when the pointerInput block starts. At a density of 3, the 70 dp
                // threshold is 210 px.
                val threshold = with(density) { 70.dp.toPx() }
                awaitEachGesture {
                    // The strip reads events in the Initial pass and never consumes them, so it
                    // only observes the drag.
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    val id = down.id
                    var trigger = false
                    // Loops until the tracked pointer lifts or drops out of the event. Any other
                    // pointers are ignored.
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        val c = ev.changes.firstOrNull { it.id == id } ?: break
                        if (!c.pressed) break
                        // Distance is measured from the down position rather than summed from
                        // deltas, so it is the net travel at each event.
                        val total = c.position.x - down.position.x
                        val finger = if (fromLeft) total else -total
                        // The flag latches: once the finger passes the threshold, moving back
                        // before release still triggers. Example at density 1: a right-edge finger
                        // moving from x = 1000 to 900 gives total = -100 and finger = 100 > 70, so
                        // trigger turns true.
                        if (finger > threshold) trigger = true
                    }
                    // Back runs only when the gesture ends, never mid-drag.
                    if (trigger) onBack()
                }
            }
    )
}

// Cancels a pending snap-back watchdog and arms a new one that runs after 400 ms.
internal fun armSnapBack(scope: CoroutineScope, snapJob: MutableState<Job?>, offset: Animatable<Float, AnimationVector1D>, switching: MutableState<Boolean>) {
    // At most one watchdog exists at a time. The previous one is cancelled before the new job
    // replaces it in snapJob.
    snapJob.value?.cancel()
    snapJob.value = scope.launch {
        delay(400L)
        // During a commit the switch animation owns the offset, and an offset already at 0 needs
        // nothing. Otherwise animateTo takes over whatever animation is still running on the
        // Animatable.
        if (!switching.value && offset.value != 0f) {
            offset.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
        }
    }
}

/** Wrap the player content so a vertical swipe drags it together with the adjacent
 *  episode. Releasing past the threshold commits the switch, otherwise everything
 *  springs back. Where there is no neighbor only rubber-band resistance shows. */
@Composable
fun VerticalSwipeStack(
    enabled: Boolean,
    hasNeighbor: (next: Boolean) -> Boolean,
    canCommit: (next: Boolean) -> Boolean,
    onCommit: (next: Boolean) -> Unit,
    neighbor: @Composable (next: Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    // awaitEachGesture runs in a restricted suspending scope that cannot call Animatable's suspend
    // functions, so every offset change is launched on this scope instead.
    val scope = rememberCoroutineScope()
    // Vertical offset in pixels, shared by the current content and the follower. A negative value
    // moves the content up toward the next episode.
    val dragY = remember { Animatable(0f) }
    // True while an episode switch is in progress; the snap-back watchdog leaves the drag alone then.
    val switching = remember { mutableStateOf(false) }
    // Snap-back watchdog: if it fires while no switch is pending and the drag is not at
    // home, it springs the drag back. A new drag cancels it.
    val snapJob = remember { mutableStateOf<Job?>(null) }

    // pointerInput is keyed on Unit, so its lambda is created once. These holders let it read the
    // latest enabled flag and callbacks on each gesture.
    val enabledState = rememberUpdatedState(enabled)
    val hasNeighborState = rememberUpdatedState(hasNeighbor)
    val canCommitState = rememberUpdatedState(canCommit)
    val onCommitState = rememberUpdatedState(onCommit)
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) {
                // Height of the swipe area in pixels.
                val h = size.height.toFloat()
                // Vertical movement needed before the drag is claimed.
                val slop = with(density) { 16.dp.toPx() }
                // Drag distance past which a release commits the switch.
                val commitPx = with(density) { 40.dp.toPx() }
                // Each iteration handles one gesture, from the first down to the release of that
                // pointer.
                awaitEachGesture {
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    // Checked only at touch-down. A disabled stack ignores the gesture without
                    // consuming anything, and disabling it during a drag does not stop that drag.
                    if (!enabledState.value) return@awaitEachGesture
                    val id = down.id
                    var claimed = false
                    var total = 0f
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        // If the tracked pointer is gone from the event, the loop ends and the
                        // release logic below runs with the last total.
                        val c = ev.changes.firstOrNull { it.id == id } ?: break
                        if (ev.changes.size != 1) {
                            // Multi-touch: return a claimed drag to rest and give up the gesture.
                            if (claimed) {
                                scope.launch { dragY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f)) }
                            }
                            return@awaitEachGesture
                        }
                        if (!c.pressed) break
                        // total is the net travel since touch-down; a negative value means the
                        // finger moved up.
                        total = c.position.y - down.position.y
                        if (!claimed) {
                            // Below the slop a tap still falls through to the content.
                            if (abs(total) <= slop) continue
                            // Mostly horizontal drags are left to the content.
                            if (abs(c.position.x - down.position.x) > abs(total)) return@awaitEachGesture
                            claimed = true
                            // A newly claimed drag cancels the pending watchdog, so the watchdog
                            // cannot spring the offset away from under the finger.
                            snapJob.value?.cancel()
                        }
                        // Rubber-band resistance where there is no neighbor in that direction.
                        val shown = if (hasNeighborState.value(total < 0f)) total else total / 4f
                        // snapTo is launched rather than awaited, because the gesture scope cannot
                        // suspend on it. Each event schedules the latest position.
                        scope.launch { dragY.snapTo(shown) }
                        // Consuming a claimed drag keeps the content below from also treating it
                        // as a scroll or a tap.
                        c.consume()
                    }
                    // An unclaimed gesture, such as a tap or a mostly horizontal drag, leaves the
                    // offset untouched.
                    if (!claimed) return@awaitEachGesture
                    // Finger moving up (negative total) means the next episode, which is drawn
                    // below the content.
                    val next = total < 0f
                    // The raw total is compared here, not the damped value shown. At density 2 the
                    // 40 dp threshold is 80 px, so releasing at total = -100 with a next episode
                    // commits. canCommit is asked last and only when the other checks pass,
                    // because it may have a side effect such as opening login.
                    if (abs(total) >= commitPx && hasNeighborState.value(next) && canCommitState.value(next)) {
                        // Set before the launch, so a watchdog that fires during the slide leaves
                        // the offset alone.
                        switching.value = true
                        scope.launch {
                            // The content slides one full height off screen, which brings the
                            // follower exactly to offset 0. Then onCommit swaps the episode and
                            // the offset snaps back to 0, so the new content sits at home and the
                            // follower disappears.
                            dragY.animateTo(if (next) -h else h, spring(dampingRatio = 0.9f, stiffness = 500f))
                            onCommitState.value(next)
                            dragY.snapTo(0f)
                            switching.value = false
                        }
                    } else {
                        // Not committed: spring home. The watchdog then checks 400 ms later that
                        // the offset really reached 0.
                        scope.launch {
                            dragY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
                        }
                        armSnapBack(scope, snapJob, dragY, switching)
                    }
                }
            }
    ) {
        // Container height in pixels from the layout constraints, used to place the follower one
        // screen away.
        val h = constraints.maxHeight.toFloat()
        // The next episode sits one screen below the content, the previous one above.
        @Composable
        fun follower(next: Boolean, off: Float) {
            // The offset lambda reads its value at layout time, so the follower moves without
            // recomposing its content.
            Box(Modifier.fillMaxSize().offset { IntOffset(0, off.roundToInt()) }) {
                neighbor(next)
            }
        }
        // Example: h = 2000 and dragY = -300 put the next page's top at 1700, so it slides up in
        // step with the content. Only the neighbour on the side being revealed is composed.
        if (dragY.value < 0f && hasNeighbor(true)) follower(true, h + dragY.value)
        Box(Modifier.fillMaxSize().offset { IntOffset(0, dragY.value.roundToInt()) }) {
            content()
        }
        // Example: dragY = 300 puts the previous page's top at -1700, so its bottom edge follows
        // the content's top edge.
        if (dragY.value > 0f && hasNeighbor(false)) follower(false, -h + dragY.value)
    }
}

// Content of the vertical swipe stack: while the offset is non-zero, the neighbouring page is drawn
// one container height above or below and slides with the animated offset; the current page is
// always drawn on top, shifted by the same offset.
@Composable
internal fun BoxWithConstraintsScope.verticalSwipeStackContent(
    animatable: Animatable<Float, AnimationVector1D>,
    swipeEnabled: (Boolean) -> Boolean,
    renderNeighborPage: @Composable (Boolean) -> Unit,
    renderCurrentPage: @Composable () -> Unit,
) {
    // Height used to place the neighbour exactly one container away.
    val containerHeightPx = constraints.maxHeight.toFloat()

    // At rest only the current page is composed.
    if (animatable.value != 0f) {
        val swipingUp = animatable.value < 0f
        // swipeEnabled decides whether a neighbour exists in the dragged direction. Without one,
        // nothing is drawn behind the moved page.
        if (swipeEnabled(swipingUp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Example: a height of 2000 and an offset of -300 give the neighbour a
                        // translation of 1700, just below the current page. graphicsLayer moves
                        // the page at draw time, without a new layout pass.
                        translationY = animatable.value + if (swipingUp) containerHeightPx else -containerHeightPx
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                renderNeighborPage(swipingUp)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Same offset as the neighbour, so the two pages stay edge to edge while moving.
                translationY = animatable.value
            },
        contentAlignment = Alignment.TopStart,
    ) {
        renderCurrentPage()
    }
}

/**
 * One drama page. active gates everything: turning inactive stops playback, and turning active
 * reloads details and, with autoStart, plays. swipesEpisodes wraps the stage in
 * VerticalSwipeStack. feedMode changes the bottom spacing and makes a finished episode call
 * onFullEpisode. autoPlayNext chains to the next episode, and a non-null onFullEpisode adds the
 * full-episode capsule.
 */
@Composable
fun ShortDramaPage(
    movie: Movie,
    active: Boolean,
    initialEpisodeId: String? = null,
    autoStart: Boolean = true,
    swipesEpisodes: Boolean = true,
    feedMode: Boolean = false,
    autoPlayNext: Boolean = true,
    onFullEpisode: (() -> Unit)? = null
) {
    // Used to create each ShortPlayback and to start the share chooser.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The current ShortPlayback, or null when none is set up. Only cancelPlayback and
    // beginPlayback replace it.
    val playback = remember { mutableStateOf<ShortPlayback?>(null) }
    // Coroutine launched by beginPlayback. It is cancelled together with the playback, so a slow
    // details load cannot install a player for an old request.
    val playbackJob = remember { mutableStateOf<Job?>(null) }
    // True once playback was requested for this activation, and reset on each change of active or
    // account scope. Tap toggling, lifecycle resume and auto-advance all require it.
    val started = remember { mutableStateOf(false) }
    val episodes = remember { mutableStateOf<List<ShortEpisode>>(emptyList()) }
    // Empty until an episode is chosen. beginPlayback writes back the episode it actually plays.
    val episodeId = remember { mutableStateOf("") }
    val detailsLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Cover image from the details response. The stage uses it in preference to movie.image.
    val portraitSource = remember { mutableStateOf("") }
    val liked = remember { mutableStateOf(false) }
    val favorite = remember { mutableStateOf(false) }
    // True once the details response carried a liked field. The like button and toggleLike do
    // nothing until then.
    val likeReady = remember { mutableStateOf(false) }
    val likeBusy = remember { mutableStateOf(false) }
    val favoriteBusy = remember { mutableStateOf(false) }
    // Counts come from the details response and are then adjusted locally by the toggles and by
    // share, never going below 0.
    val likeCount = remember { mutableIntStateOf(0) }
    val favoriteCount = remember { mutableIntStateOf(0) }
    val shareCount = remember { mutableIntStateOf(0) }
    val commentCount = remember { mutableIntStateOf(0) }
    val showEpisodePicker = remember { mutableStateOf(false) }
    val showComments = remember { mutableStateOf(false) }
    // Episode picked in the sheet while logged out. It is played once login succeeds.
    val pendingEpisodeId = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Bumped by showNotice, so the 3 s hide timer restarts even when the same text is shown again.
    val noticeRevision = remember { mutableIntStateOf(0) }
    // Set when the user taps to pause. It blocks lifecycle auto-resume and shows the centre play
    // icon.
    val tapPaused = remember { mutableStateOf(false) }
    val scrubRevealed = remember { mutableStateOf(false) }
    // Bumped on each scrub interaction, so the hide timer restarts.
    val scrubRevision = remember { mutableIntStateOf(0) }
    // True from a share tap until the page resumes, which keeps the share button disabled
    // meanwhile.
    val shareBusy = remember { mutableStateOf(false) }

    // Keyed on active and Account.scope, so a deactivation or an account switch first tears down
    // the old playback. An inactive page stops there.
    LaunchedEffect(active, Account.scope) {
        cancelPlayback(playbackJob, playback)
        started.value = false
        if (!active) return@LaunchedEffect
        // Details are reloaded on every activation, which refreshes counts and like state even
        // when the episode list is already known.
        loadDetails(movie, detailsLoading, episodes, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error)
        // Only the first activation takes initialEpisodeId. Later activations keep whatever
        // episode was selected.
        if (episodeId.value.isEmpty()) initialEpisodeId?.let { episodeId.value = it }
        // With autoStart false nothing plays here; later calls such as the overlay's retry start
        // it.
        if (autoStart) beginPlayback(
            scope = scope,
            playbackJob = playbackJob,
            playback = playback,
            started = started,
            context = context,
            movie = movie,
            episodes = episodes,
            detailsLoading = detailsLoading,
            portraitSource = portraitSource,
            favorite = favorite,
            liked = liked,
            likeReady = likeReady,
            likeCount = likeCount,
            favoriteCount = favoriteCount,
            shareCount = shareCount,
            commentCount = commentCount,
            error = error,
            episodeId = episodeId
        )
    }

    // Keyed on Account.revision. The current playback is told about the session change in place,
    // while a change of Account.scope restarts playback through the effect above.
    LaunchedEffect(Account.revision) { if (active) playback.value?.sessionChanged() }

    // When the current episode finishes, move on to the next available one.
    val finished = playback.value?.finished == true
    // finished is read during composition, so this effect restarts whenever the flag flips. Only
    // the true case acts, and only on an active, started page with autoPlayNext.
    LaunchedEffect(finished) {
        if (finished && active && started.value && autoPlayNext) {
            // Example: finishing index 4 of 10 plays index 5 if it is available. An unavailable
            // next episode, or finishing the last one, leaves playback stopped. An id missing from
            // the list gives -1 and no next episode.
            val currentIndex = episodes.value.indexOfFirst { it.id == episodeId.value }
            val next = if (currentIndex >= 0) episodes.value.getOrNull(currentIndex + 1)?.takeIf { it.available } else null
            if (next != null) {
                episodeId.value = next.id
                // The notice shows the next episode's number and hides after 3 s through the
                // revision timer.
                showNotice(notice, noticeRevision, tr("{0}-قىسىم", next.number))
                beginPlayback(
                    scope = scope,
                    playbackJob = playbackJob,
                    playback = playback,
                    started = started,
                    context = context,
                    movie = movie,
                    episodes = episodes,
                    detailsLoading = detailsLoading,
                    portraitSource = portraitSource,
                    favorite = favorite,
                    liked = liked,
                    likeReady = likeReady,
                    likeCount = likeCount,
                    favoriteCount = favoriteCount,
                    shareCount = shareCount,
                    commentCount = commentCount,
                    error = error,
                    episodeId = episodeId
                )
            }
        }
    }

    // After logging in, play the episode that was picked while logged out.
    LaunchedEffect(Account.isLoggedIn()) {
        // Keyed on the login state, so this runs when logging in completes. The pending id is
        // cleared first, so the episode is played only once.
        val pendingId = pendingEpisodeId.value
        if (Account.isLoggedIn() && pendingId != null) {
            pendingEpisodeId.value = null
            // The picked episode must still be in the list and available; otherwise the pending
            // choice is dropped without a message.
            val pendingEpisode = episodes.value.firstOrNull { it.id == pendingId && it.available }
            if (pendingEpisode != null) {
                episodeId.value = pendingEpisode.id
                beginPlayback(
                    scope = scope,
                    playbackJob = playbackJob,
                    playback = playback,
                    started = started,
                    context = context,
                    movie = movie,
                    episodes = episodes,
                    detailsLoading = detailsLoading,
                    portraitSource = portraitSource,
                    favorite = favorite,
                    liked = liked,
                    likeReady = likeReady,
                    likeCount = likeCount,
                    favoriteCount = favoriteCount,
                    shareCount = shareCount,
                    commentCount = commentCount,
                    error = error,
                    episodeId = episodeId
                )
            }
        }
    }

    // Any return to playing, whatever started it, clears the tap-pause flag and so hides the play
    // icon.
    LaunchedEffect(playback.value?.isPlaying) { if (playback.value?.isPlaying == true) tapPaused.value = false }
    // Keyed on the revision as well, so every scrub interaction restarts the 3 s: touches at 0 s
    // and 2 s hide the bar at 5 s.
    LaunchedEffect(scrubRevealed.value, scrubRevision.intValue) { if (scrubRevealed.value) { delay(3_000); scrubRevealed.value = false } }
    // Each showNotice restarts this timer, so the latest notice stays for 3 s.
    LaunchedEffect(noticeRevision.intValue) { if (notice.value != null) { delay(3_000); notice.value = null } }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is built once per lifecycle, so it reads active through this updated state
    // instead of capturing the first value.
    val currentActive by rememberUpdatedState(active)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Returning to the foreground resumes only an active, started page the user had
                // not paused. resume is launched on the page scope.
                Lifecycle.Event.ON_START -> if (currentActive && started.value && !tapPaused.value) {
                    scope.launch { playback.value?.resume() }
                }
                // Going to the background always pauses. tapPaused is not touched, so a page the
                // user had not paused resumes on ON_START.
                Lifecycle.Event.ON_STOP -> playback.value?.pause()
                // Back from the share chooser, share is free again.
                Lifecycle.Event.ON_RESUME -> shareBusy.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Leaving composition stops and clears the playback through the same path as an episode
    // switch.
    DisposableEffect(Unit) { onDispose { cancelPlayback(playbackJob, playback) } }

    // The stage is built as a lambda so it can be placed either inside the swipe stack or alone. A
    // double tap only ever likes. Completion calls onFullEpisode only in feed mode. The episode
    // number falls back to "1" when the current id is not in the list.
    val stage: @Composable () -> Unit = {
        ShortPlayerStage(
            active = active,
            playback = playback.value,
            started = started.value,
            tapPaused = tapPaused.value,
            onTapPaused = { tapPaused.value = it },
            feedMode = feedMode,
            scrubRevealed = scrubRevealed.value,
            onScrubRevealedChange = {
                scrubRevealed.value = it
                scrubRevision.intValue++
            },
            onComplete = { if (feedMode) onFullEpisode?.invoke() },
            cover = portraitSource.value.ifEmpty { movie.image },
            onDoubleTap = { if (!liked.value) toggleLike(scope, likeReady, likeBusy, movie, liked, likeCount) },
            overlayContent = { nearEnd ->
                ShortDramaPageOverlay(
                    detailsLoading = detailsLoading.value,
                    favorite = favorite.value,
                    liked = liked.value,
                    likeReady = likeReady.value,
                    likeBusy = likeBusy.value,
                    favoriteBusy = favoriteBusy.value,
                    shareBusy = shareBusy.value,
                    commentCount = commentCount.intValue,
                    shareCount = shareCount.intValue,
                    likeCount = likeCount.intValue,
                    favoriteCount = favoriteCount.intValue,
                    total = episodes.value.size,
                    currentNumber = episodes.value.firstOrNull { it.id == episodeId.value }?.number ?: "1",
                    title = movie.title,
                    notice = notice.value,
                    error = error.value,
                    feedMode = feedMode,
                    nearEnd = nearEnd,
                    onFullEpisode = onFullEpisode,
                    onLike = { toggleLike(scope, likeReady, likeBusy, movie, liked, likeCount) },
                    onFavorite = { toggleFavorite(scope, favoriteBusy, movie, favorite, favoriteCount) },
                    // Busy until the page resumes from the chooser, so a second tap opens no second one.
                    onShare = { shareBusy.value = true; share(movie, context, shareCount) },
                    onStart = { beginPlayback(scope, playbackJob, playback, started, context, movie, episodes, detailsLoading, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error, episodeId) },
                    onOpenComments = { showComments.value = true },
                    onOpenEpisodes = { showEpisodePicker.value = true }
                )
            }
        )
    }

    if (swipesEpisodes) {
        // The neighbouring episode shows the drama's poster and a spinner while it is dragged in.
        val neighborPage = @Composable { _: Boolean -> LoadingPoster(portraitSource, movie, active) }
        // The stack is enabled only while the page is active, details are loaded and the picker is
        // closed. A neighbour exists when adjacentEpisode finds an available episode next to the
        // current one. Swiping backward always commits; swiping forward while logged out opens
        // login and refuses, so the page springs back.
        VerticalSwipeStack(
            active && !detailsLoading.value && !showEpisodePicker.value,
            { forward: Boolean -> adjacentEpisode(episodes, episodeId, forward) != null },
            { forward: Boolean ->
                if (forward && !Account.isLoggedIn()) {
                    Nav.openLogin()
                    false
                } else true
            },
            { forward: Boolean ->
                changeEpisode(episodes, episodeId, playbackJob, playback, notice, noticeRevision, scope, started, context, movie, detailsLoading, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error, forward)
            },
            neighborPage
        ) { stage() }
    } else {
        // Without swipes the stage fills the page alone.
        stage()
    }

    if (showComments.value) {
        // The comments sheet is keyed by the movie id and hides itself through onDismiss.
        CommentsSheet(movie.id, onDismiss = { showComments.value = false })
    }

    if (showEpisodePicker.value) {
        // Picking an episode closes the sheet. If playback has already started the pick plays at
        // once; otherwise it only becomes the selected id for the next start.
        ShortEpisodePicker(
            movie = movie,
            episodes = episodes.value,
            currentId = episodeId.value,
            loading = detailsLoading.value,
            select = { episode ->
                if (!Account.isLoggedIn() && episodes.value.firstOrNull()?.id != episode.id) {
                    // Logged-out viewers can pick only the first episode. Any other choice is
                    // stored as pending, the sheet closes and login opens, and the login effect
                    // above plays it afterwards.
                    pendingEpisodeId.value = episode.id
                    showEpisodePicker.value = false
                    Nav.openLogin()
                    return@ShortEpisodePicker
                }
                episodeId.value = episode.id
                showEpisodePicker.value = false
                if (started.value) beginPlayback(scope, playbackJob, playback, started, context, movie, episodes, detailsLoading, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error, episodeId)
            },
            close = { showEpisodePicker.value = false }
        )
    }
}

/**
 * Setting the text and bumping the revision restarts ShortDramaPage's hide timer, even when the
 * same message repeats.
 */
private fun showNotice(notice: MutableState<String?>, noticeVersion: MutableIntState, message: String) {
    notice.value = message
    noticeVersion.intValue = noticeVersion.intValue + 1
}

/**
 * The job is cancelled first, so a beginPlayback still waiting on details does not go on to
 * publish a new playback after this stop. Then the playback is stopped and cleared. With nothing
 * set, both steps are skipped.
 */
private fun cancelPlayback(job: MutableState<Job?>, playback: MutableState<ShortPlayback?>) {
    job.value?.cancel()
    job.value = null
    playback.value?.stop()
    playback.value = null
}

/**
 * Fetches the drama's details and fills the episode list, the cover, the like and favourite flags
 * and the four counters. The loading flag stays true for the whole request, including failures and
 * cancellation, and errors go to errorMessage.
 */
private suspend fun loadDetails(
    movie: Movie,
    loading: MutableState<Boolean>,
    episodes: MutableState<List<ShortEpisode>>,
    cover: MutableState<String>,
    favorite: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likedKnown: MutableState<Boolean>,
    likeCount: MutableIntState,
    favoriteCount: MutableIntState,
    shareCount: MutableIntState,
    commentCount: MutableIntState,
    errorMessage: MutableState<String?>
) {
    // Captured before the request. Every write below is guarded by comparing it with the scope
    // after the answer.
    val requestScope = Account.scope
    loading.value = true
    try {
        val detail = JsonValue.obj(
            Account.request("v5/catalog/detail?id=" + movie.id)
        )
        // Results are dropped when the account scope changed while the request was running.
        if (requestScope == Account.scope) {
            // Episodes with a blank id are dropped and later duplicates of an id are skipped,
            // keeping the first: ids [a, b, a, ""] become [a, b]. The picker grid uses these ids
            // as keys, and those keys must be unique.
            val seen = hashSetOf<String>()
            episodes.value = JsonValue.list(detail["episodes"])
                .map { ShortEpisode.from(it) }
                .filter { it.id.isNotEmpty() && seen.add(it.id) }
            val video = JsonValue.obj(detail["video"])
            cover.value = JsonValue.text(video["image"])
            // A logged-out viewer is never shown as having liked or favourited, whatever the
            // response says.
            favorite.value = Account.isLoggedIn() && JsonValue.bool(detail["favorite"])
            liked.value = Account.isLoggedIn() && JsonValue.bool(detail["liked"])
            // Known as soon as the field is present, even when logged out. toggleLike still sends
            // a logged-out viewer to login first.
            likedKnown.value = detail["liked"] != null
            // Missing or negative counts become 0.
            likeCount.intValue = maxOf(0, JsonValue.int(detail["like_count"]) ?: 0)
            favoriteCount.intValue = maxOf(0, JsonValue.int(detail["favorite_count"]) ?: 0)
            shareCount.intValue = maxOf(0, JsonValue.int(detail["share_count"]) ?: 0)
            commentCount.intValue = maxOf(0, JsonValue.int(detail["comment_count"]) ?: 0)
            // A successful load clears an earlier error, which also hides the overlay's retry.
            errorMessage.value = null
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the calling coroutine stops instead of showing an error.
        throw exception
    } catch (exception: Exception) {
        if (requestScope == Account.scope) {
            // A failure keeps the previous data and shows the exception's message, or the fallback
            // text when there is none. An error from an old account scope is dropped.
            errorMessage.value = exception.message ?: tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.")
        }
    } finally {
        loading.value = false
    }
}

/**
 * Stops the current playback, marks the page started and launches a job that loads details if
 * needed, picks the episode and installs a new ShortPlayback. The job is stored in playbackJob, so
 * the next call or cancelPlayback can cancel it.
 */
private fun beginPlayback(
    scope: CoroutineScope,
    playbackJob: MutableState<Job?>,
    playback: MutableState<ShortPlayback?>,
    started: MutableState<Boolean>,
    context: Context,
    movie: Movie,
    episodes: MutableState<List<ShortEpisode>>,
    detailsLoading: MutableState<Boolean>,
    portraitSource: MutableState<String>,
    favorite: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likeReady: MutableState<Boolean>,
    likeCount: MutableIntState,
    favoriteCount: MutableIntState,
    shareCount: MutableIntState,
    commentCount: MutableIntState,
    error: MutableState<String?>,
    episodeId: MutableState<String>,
    fromBeginning: Boolean = false
) {
    cancelPlayback(playbackJob, playback)
    // started turns true at once, before any loading, so lifecycle resume and auto-advance treat
    // the page as started while details load.
    started.value = true
    val requestScope = Account.scope
    playbackJob.value = scope.launch {
        // Details are fetched only when no episodes are known yet, for example on a retry after a
        // failed load.
        if (episodes.value.isEmpty()) loadDetails(
            movie,
            detailsLoading,
            episodes,
            portraitSource,
            favorite,
            liked,
            likeReady,
            likeCount,
            favoriteCount,
            shareCount,
            commentCount,
            error
        )
        // The account may have changed while the details were loading.
        if (requestScope != Account.scope) return@launch
        // The selected episode is used if it is available, otherwise the first available one.
        // Example: if the selected id e3 is unavailable and e1 is the first available episode, e1
        // plays and episodeId becomes e1.
        val episode = episodes.value.firstOrNull {
            it.id == episodeId.value && it.available
        } ?: episodes.value.firstOrNull { it.available }
        if (episode == null) {
            // An existing error, such as a failed details load, is kept. Only when there is none
            // is the fallback message set.
            error.value = error.value ?: tr("\u06be\u0627\u0632\u0649\u0631\u0686\u06d5 \u0642\u0649\u0633\u0645\u0649 \u064a\u0648\u0642")
            return@launch
        }
        // A playable episode clears any earlier error.
        error.value = null
        episodeId.value = episode.id
        // Local watch history keeps the episode, so the entry reopens where the viewer is.
        LocalLibrary.visit(movie.copy(resumeEpisodeId = episode.id))
        // Built on the application context, which outlives the activity hosting this page. The
        // playback is published before authorize is called.
        val newPlayback = ShortPlayback(context.applicationContext, movie.id, episode.id, fromBeginning)
        playback.value = newPlayback
        newPlayback.authorize()
    }
}
/**
 * Returns the index of the available episode directly after (forward) or before the current one,
 * or null.
 */
private fun adjacentEpisode(
    episodes: MutableState<List<ShortEpisode>>,
    selectedEpisodeId: MutableState<String>,
    forward: Boolean
): Int? {
    // The current position is the selected id's index, or else the index of the first available
    // episode. An empty list, or one with nothing available, gives null.
    val current = episodes.value.indexOfFirst { it.id == selectedEpisodeId.value }
        .takeIf { it >= 0 } ?: episodes.value.indexOfFirst { it.available }.takeIf { it >= 0 }
        ?: return null
    val target = if (forward) current + 1 else current - 1
    // Only the direct neighbour is tried; unavailable ones are not skipped. With 5 episodes and
    // current index 4, forward gives 5, which is out of range, so null. If index 3 is unavailable,
    // backward from 4 is also null.
    return target.takeIf { it in episodes.value.indices && episodes.value[it].available }
}
/**
 * Moves to the neighbouring episode and plays it. Does nothing when adjacentEpisode finds none.
 */
private fun changeEpisode(
    episodes: MutableState<List<ShortEpisode>>,
    selectedEpisodeId: MutableState<String>,
    job: MutableState<Job?>,
    playback: MutableState<ShortPlayback?>,
    noticeText: MutableState<String?>,
    noticeRevision: MutableIntState,
    scope: CoroutineScope,
    started: MutableState<Boolean>,
    context: Context,
    movie: Movie,
    detailsLoading: MutableState<Boolean>,
    portraitSource: MutableState<String>,
    favorite: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likeReady: MutableState<Boolean>,
    likeCount: MutableIntState,
    favoriteCount: MutableIntState,
    shareCount: MutableIntState,
    commentCount: MutableIntState,
    error: MutableState<String?>,
    forward: Boolean
) {
    adjacentEpisode(episodes, selectedEpisodeId, forward)?.let { index ->
        cancelPlayback(job, playback)
        selectedEpisodeId.value = episodes.value[index].id
        showNotice(noticeText, noticeRevision, tr("{0}-\u0642\u0649\u0633\u0649\u0645", episodes.value[index].number))
        // Passes fromBeginning = true. The other beginPlayback calls in this page use the default
        // false.
        beginPlayback(
            scope,
            job,
            playback,
            started,
            context,
            movie,
            episodes,
            detailsLoading,
            portraitSource,
            favorite,
            liked,
            likeReady,
            likeCount,
            favoriteCount,
            shareCount,
            commentCount,
            error,
            selectedEpisodeId,
            true
        )
    }
}
/**
 * Sends a like or unlike for the movie. Login is checked first, so a logged-out tap always opens
 * login, even before details are known. A request is sent only when likeReady is true and no other
 * like request is running.
 */
private fun toggleLike(
    scope: CoroutineScope,
    likeReady: MutableState<Boolean>,
    likeBusy: MutableState<Boolean>,
    movie: Movie,
    liked: MutableState<Boolean>,
    likeCount: MutableIntState
) {
    if (!Account.isLoggedIn()) {
        Nav.openLogin()
        return
    }
    if (!likeReady.value || likeBusy.value) return
    val requestScope = Account.scope
    likeBusy.value = true
    scope.launch {
        try {
            // The value asks for the opposite of the current flag: 1 to like, 0 to unlike.
            val result = JsonValue.obj(
                Account.request(
                    "member/like/toggle",
                    mapOf(
                        "movie_id" to movie.id,
                        "value" to if (!liked.value) 1 else 0
                    )
                )
            )
            // The answer is applied only when it carries a liked field and the account scope has
            // not changed.
            if (result["liked"] != null && requestScope == Account.scope) {
                val before = liked.value
                liked.value = JsonValue.bool(result["liked"])
                // The counter follows the server's answer, not the request. With liked false and a
                // count of 10, an answer of true gives 11, and an answer of false leaves 10. The
                // count never drops below 0.
                if (liked.value != before) likeCount.intValue =
                    (likeCount.intValue + if (liked.value) 1 else -1).coerceAtLeast(0)
            }
        } catch (_: Exception) {
        } finally {
            // Failures are swallowed. The busy flag is always cleared, which re-enables the
            // button.
            likeBusy.value = false
        }
    }
}

/**
 * Same flow as toggleLike for favourites, except that busy is checked before login and no
 * readiness flag is needed.
 */
private fun toggleFavorite(scope: CoroutineScope, busy: MutableState<Boolean>, movie: Movie, favorite: MutableState<Boolean>, favoriteCount: MutableIntState) {
    if (busy.value) return
    if (!Account.isLoggedIn()) { Nav.openLogin(); return }
    val scopeKey = Account.scope
    busy.value = true
    scope.launch {
        try {
            // A value of 0 asks to remove the favourite and 1 to add it, based on the current
            // flag.
            val data = JsonValue.obj(Account.request("member/favorites/toggle", mapOf(
                "movie_id" to movie.id,
                "value" to if (favorite.value) 0 else 1
            )))
            // Ignore the answer if the signed-in account changed while the request was running
            if (data["favorite"] != null && scopeKey == Account.scope) {
                val before = favorite.value
                favorite.value = JsonValue.bool(data["favorite"])
                // The count moves by one only when the server's answer differs from the previous
                // flag, and never below 0.
                if (favorite.value != before) favoriteCount.intValue = maxOf(0, favoriteCount.intValue + if (favorite.value) 1 else -1)
                // The local library's favourite state is brought in line with the server's answer
                // and toggled only when the two differ.
                if (favorite.value != LocalLibrary.contains(movie)) LocalLibrary.toggleFavorite(movie)
            }
        } catch (e: Exception) {
            // A failed request leaves the favorite state unchanged
        } finally {
            busy.value = false
        }
    }
}

/**
 * Opens the system share chooser with the title and a link built from the movie id.
 */
private fun share(movie: Movie, context: Context, shareCount: MutableIntState) {
    val url = "https://shorts.example/m/${movie.id}"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${movie.title}\n$url")
    }
    // A failure to start the chooser is ignored. FLAG_ACTIVITY_NEW_TASK lets it start from a
    // context that is not an Activity. The busy share button is released by ON_RESUME in
    // ShortDramaPage.
    runCatching { context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Counted locally when logged in, whether or not the chooser opened.
    if (Account.isLoggedIn()) shareCount.intValue = shareCount.intValue + 1
}

@Composable
private fun ObserveLifecycle(
    lifecycleOwner: LifecycleOwner,
    active: State<Boolean>,
    playbackState: MutableState<ShortPlayback?>,
    ready: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    scope: CoroutineScope
) {
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val playback = playbackState.value
            when (event) {
                Lifecycle.Event.ON_STOP -> playback?.pause()
                // Resume only if the page is active and the user had not paused it
                Lifecycle.Event.ON_START -> if (active.value && ready.value && !paused.value && playback != null) {
                    scope.launch {
                        playback.resume()
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// Black backdrop with the poster (the movie image when no poster URL is set) and a spinner.
@Composable
private fun LoadingPoster(posterUrl: MutableState<String>, movie: Movie, active: Boolean) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Poster(posterUrl.value.ifEmpty { movie.image }, Modifier.fillMaxSize())
        // The spinner is centred over the poster.
        CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
    }
}

@Composable
private fun SlotContent(content: @Composable () -> Unit) {
    content()
}

/**
 * The playing layer of one page: the poster until the first frame, the video, the tap / double-tap /
 * long-press layer, the page overlay, the progress bar and the playback state in the centre.
 */
@Composable
private fun ShortPlayerStage(
    active: Boolean, playback: ShortPlayback?, started: Boolean,
    tapPaused: Boolean, onTapPaused: (Boolean) -> Unit,
    // 沉浸流模式：底部留白按 Tab 栏高度计算，不再叠加导航栏内边距。
    feedMode: Boolean,
    scrubRevealed: Boolean, onScrubRevealedChange: (Boolean) -> Unit,
    onComplete: () -> Unit,
    cover: String, onDoubleTap: () -> Unit,
    // Receives whether at most 10 s of the episode remain.
    overlayContent: @Composable (nearEnd: Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Hearts currently floating. HeartBurst removes each one when its animation ends.
    val hearts = remember { mutableStateListOf<Heart>() }
    // True only while a long press has raised the speed to 2x.
    var speeding by remember { mutableStateOf(false) }
    // Runs when the playback's finished flag changes, so onComplete fires once per finish.
    LaunchedEffect(playback?.finished) { if (playback?.finished == true) onComplete() }
    // 手势层只在首次组合时挂上，回调通过状态始终取最新值
    val currentOnTap by rememberUpdatedState {
        // A tap pauses or resumes a started episode. The paused flag records the user's choice, so
        // ON_START will not resume a video the user paused.
        if (playback != null && started) {
            if (playback.isPlaying) { onTapPaused(true); playback.pause() }
            else { onTapPaused(false); scope.launch { playback.resume() } }
        }
    }
    // A heart is added on every double tap; the caller turns the like on, never off.
    val currentOnDoubleTap by rememberUpdatedState { at: Offset -> hearts.add(Heart(System.nanoTime(), at)); onDoubleTap() }
    // A long press reveals the scrub bar; only a playing episode is sped up to 2x.
    val currentOnLongPress by rememberUpdatedState {
        // The reveal goes through the page callback, which also bumps the scrub revision and
        // restarts the 3 s timer.
        onScrubRevealedChange(true)
        if (playback != null && playback.isPlaying) { speeding = true; playback.setSpeed(2f) }
    }
    // Speed goes back to 1x only when the long press raised it.
    val currentOnRelease by rememberUpdatedState { if (speeding) { speeding = false; playback?.setSpeed(1f) } }
    // Children draw in order: poster, video, gradient, gesture layer, overlay, progress bar,
    // centre state, speed badge and hearts. Later ones sit above and receive touches first.
    // nearEnd is true with 10 s or less left: a duration of 95 and a position of 86 give 9, so
    // true, while a duration of 0 gives false.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
    ) {
        // 首帧出来之前先显示封面
        if ((playback == null || !playback.firstFrame) && cover.isNotEmpty()) {
            Poster(cover, Modifier.fillMaxSize(), ContentScale.Crop)
        }
        // Without a playback only the poster, gradient and overlay are drawn.
        if (playback != null) VideoSurface(playback)
        // 上下渐变压暗边缘
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.4f),
                    0.5f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.8f),
                )
            )
        )

        // 手势层 OUTSIDE 按钮，让按钮能正常被点
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            // onPress runs on every press, so onRelease fires when any press ends, including after
            // a tap, a double tap or a long press. That lets a long-press action stop once the
            // finger lifts. This layer sits before the overlay and progress bar, so those
            // controls, being above it, get pointer events first.
            detectTapGestures(
                onTap = { currentOnTap() }, onDoubleTap = { currentOnDoubleTap(it) },
                onLongPress = { currentOnLongPress() },
                onPress = {
                    tryAwaitRelease()
                    currentOnRelease()
                },
            )
        })

        // 距结尾不足 10 秒
        overlayContent(
            playback != null && started &&
                playback.displayDuration > 0.0 &&
                playback.displayDuration - playback.position <= 10.0
        )

        val tabBarPadding = LocalTabBarPadding.current
        // 底部进度条，播放出错时不显示
        if (playback != null && playback.error == null) {
            // Hidden while the playback reports an error. Outside the feed it sits 20 dp above the
            // navigation bar. In the feed its bottom pad is the tab bar pad minus 8 dp: 83 dp
            // gives 75 dp, and anything under 8 dp gives 0.
            ShortProgressBar(
                playback, scrubRevealed, { onScrubRevealedChange(true) },
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp)
                    .let {
                        // feedMode：底距为 Tab 栏高度减 8dp，不小于 0
                        if (feedMode) it.padding(bottom = (tabBarPadding - 8.dp).coerceAtLeast(0.dp))
                        else it.navigationBarsPadding().padding(bottom = 20.dp)
                    },
            )
        }

        // 中央状态层：暂停图标、失败层或加载圈
        Box(Modifier.align(Alignment.Center)) {
            // Only the first matching branch shows; the play icon outranks a playback error.
            when {
                tapPaused && started && playback != null && !playback.isPlaying ->
                    Icon(NikapIcons.play, null, Modifier.size(62.dp), tint = Color.White.copy(alpha = 0.85f))
                // Error card: the message, then membership, purchase, login and retry buttons
                // depending on the playback's flags.
                playback?.error != null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.85f))
                        .padding(20.dp),
                ) {
                    Text(playback.error ?: "", color = Color.White, fontSize = 13.sp)
                    // The membership button needs both a purchase requirement and the "pay" switch
                    // from AppConfig.
                    if (playback.needsPurchase && AppConfig.show("pay")) {
                        PillButton(
                            tr("ئەزالىق ئېچىش"), Cinema.colors.accent.copy(alpha = 0.28f),
                        ) { Nav.openMembership() }
                    }
                    EpisodePurchaseButton(playback.episodeId, playback.needsPurchase)
                    // The login button is offered only when the playback reports that login is
                    // needed.
                    if (playback.needsLogin) {
                        PillButton(
                            tr("كىرىش"), Color.White.copy(alpha = 0.14f),
                        ) { Nav.openLogin() }
                    }
                    if (!playback.needsPurchase) {
                        // Retry is offered only when no purchase is needed. It asks the playback
                        // to authorize again with manual = true.
                        PillButton(tr("قايتا سىنا"), Color.White.copy(alpha = 0.14f)) { playback.authorizeAsync(manual = true) }
                    }
                }
                // The spinner shows only on the active page, and only when neither the pause icon
                // nor an error takes the slot.
                active && playback != null && playback.loading ->
                    CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 2.5.dp)
            }
        }

        // 倍速徽标
        if (speeding) {
            // Drawn 80 dp above the centre, so it does not cover the pause icon or spinner slot.
            Text(
                "2×", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center).offset(y = (-80).dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        // Hearts are drawn last, over every other layer.
        HeartBurst(hearts)
    }
}

/**
 * The page's controls over the stage: the title (with the full-episode capsule in the feed), the
 * like / comment / favourite / share / episodes rail, the details spinner or error, and the notice.
 */
@Composable
private fun ShortDramaPageOverlay(
    detailsLoading: Boolean,
    favorite: Boolean, liked: Boolean, likeReady: Boolean,
    likeBusy: Boolean, favoriteBusy: Boolean, shareBusy: Boolean,
    commentCount: Int, shareCount: Int, likeCount: Int, favoriteCount: Int,
    total: Int, currentNumber: String, title: String,
    notice: String?, error: String?,
    feedMode: Boolean, nearEnd: Boolean,
    // "完整剧集"入口；为空时不显示。
    onFullEpisode: (() -> Unit)?,
    onLike: () -> Unit, onFavorite: () -> Unit, onShare: () -> Unit,
    onStart: () -> Unit, onOpenComments: () -> Unit, onOpenEpisodes: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // 沉浸流按 Tab 栏高度留白
        // feedMode with an 83dp tab bar pad gives 83 + 63 = 146dp. Otherwise the padding is a
        // fixed 122dp plus navigation-bar insets.
        val bottomPad: Dp = if (feedMode) LocalTabBarPadding.current + 63.dp else 122.dp

        // 底部：左侧标题，右侧互动按钮列；整体固定为 LTR 布局
        CompositionLocalProvider(androidx.compose.ui.platform.LocalLayoutDirection provides LayoutDirection.Ltr) {
            // 用 weight 把按钮列钉在标题列右侧，不重叠
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 20.dp).padding(bottom = bottomPad)
                    .let { if (feedMode) it else it.navigationBarsPadding() },
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
            // 有完整剧集入口时，标题列只在结尾前 10 秒显示
            val titleShown = onFullEpisode == null || nearEnd
            // When hidden, the title column fades out and drops 8 dp over 350 ms, and it comes
            // back the same way.
            val leftAlpha by animateFloatAsState(
                if (titleShown) 1f else 0f,
                animationSpec = tween(350), label = "title",
            )
            val leftOffset by animateDpAsState(
                if (titleShown) 0.dp else 8.dp,
                animationSpec = tween(350), label = "shift",
            )
            // weight(1f) takes all the width the rail leaves, so a long title is ellipsized before
            // it reaches the buttons.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer {
                        alpha = leftAlpha
                        // Translation is applied in the layer, so the shift does not move the rail
                        // or trigger a relayout.
                        translationY = leftOffset.toPx()
                    },
            ) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = IosText.body,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = androidx.compose.ui.text.TextStyle(
                        shadow = Shadow(Color(0x80000000), blurRadius = 6f),
                    ),
                )
                // The current episode, once the list is known.
                if (total > 0) Text(tr("{0}-قىسىم", currentNumber), color = Color.White.copy(alpha = 0.85f), fontSize = IosText.caption)
                // 完整剧集入口胶囊
                if (onFullEpisode != null) {
                    // While the title column is hidden the capsule takes no taps, because the tap
                    // modifier is added only when titleShown is true.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.12f))
                            .let { if (titleShown) it.tap(onFullEpisode) else it }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(tr("تولۇق قىسمى"), color = Cinema.colors.accent, fontSize = IosText.caption, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(4.dp))
                        Icon(NikapIcons.chevronRight, null, Modifier.size(11.dp), tint = Cinema.colors.accent)
                    }
                }
            }
            // 按钮列跟随界面语言的书写方向
            CompositionLocalProvider(
                LocalLayoutDirection provides if (L10n.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
            // This nested provider overrides the outer LTR only for the rail, so its labels follow
            // the UI language while the row order stays fixed. A busy button takes no taps.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Like is tappable only when the like state is known and no request is running.
                // When liked, the icon is red and springs to full scale.
                RailButton(
                    NikapIcons.heartFill, tr("ياقتۇرۇش"), countText(likeCount),
                    39.dp, if (liked) LikeRed else Color.White, liked,
                    likeReady && !likeBusy, onLike,
                )
                // 评论按钮需 "comment" 与 "short_comment" 两个开关都打开才显示。
                if (AppConfig.show("comment") && AppConfig.show("short_comment")) {
                    // Shows the comment count from the details and opens the comments sheet.
                    RailButton(
                        FeedIcons.BubbleDots, tr("ئىنكاس"), countText(commentCount),
                        41.dp, onClick = onOpenComments,
                    )
                }
                // Tappable while no favourite request is running. The star is yellow and full size
                // when favourited.
                RailButton(
                    NikapIcons.starFill, tr("ساقلاش"), countText(favoriteCount),
                    49.dp, if (favorite) FavoriteYellow else Color.White,
                    favorite, !favoriteBusy, onClick = onFavorite,
                )
                // Disabled from a share tap until the page resumes.
                RailButton(
                    FeedIcons.ShareArrow, tr("ھەمبەھىرلەش"), countText(shareCount),
                    40.dp, enabled = !shareBusy, onClick = onShare,
                )
                // With no episodes the count line repeats the label instead of showing "0".
                RailButton(
                    FeedIcons.CardStack, tr("قىسىملار"),
                    if (total == 0) tr("قىسىملار") else tr("{0} قىسىم", total),
                    44.dp, onClick = onOpenEpisodes,
                )
            }
            }
            }
        }

        // 中央：详情加载圈，或加载失败与重试
        Box(Modifier.align(Alignment.Center)) {
            // A details error takes the slot before the spinner. Its retry runs onStart, which is
            // beginPlayback.
            when {
                error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(16.dp)) {
                    Text(error, color = Color.White)
                    Text(tr("قايتا سىنا"), color = Cinema.colors.accent, modifier = Modifier.padding(top = 10.dp).tap(onStart).padding(8.dp))
                }
                detailsLoading -> CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 2.5.dp)
            }
        }

        // The notice fades in and out in the centre. ShortDramaPage clears it after 3 s.
        AnimatedVisibility(visible = notice != null, modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(), exit = fadeOut()) {
            Text(notice ?: "", color = Color.White, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.75f))
                    .padding(12.dp))
        }
    }
}

// 计数缩写：亿以上用 Y，万以上用 W，保留一位小数
private fun countText(n: Int): String =
    when {
        // Example: 123_456_789 gives "1.2Y" and 12_345 gives "1.2W". Formatting rounds, so 99_999
        // gives "10.0W". Locale.US keeps a dot as the decimal mark.
        n >= 100_000_000 -> String.format(Locale.US, "%.1fY", n / 100_000_000.0)
        // Below 10 000 the plain number is shown, e.g. 9999.
        n >= 10_000 -> String.format(Locale.US, "%.1fW", n / 10_000.0)
        else -> n.toString()
    }

@Composable
private fun PillButton(
    title: String,
    bg: Color,
    onClick: () -> Unit,
) {
    // The tap is applied before the padding, so the whole padded pill is the tap target.
    Text(
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(bg)
                .tap(onClick)
                .padding(horizontal = 14.dp, vertical = 9.dp),
        text = title,
        color = Color.White,
        fontSize = 14.sp,
    )
}

@Composable
private fun RailButton(
    icon: ImageVector,
    label: String,
    caption: String,
    iconSize: Dp,
    tint: Color = Color.White,
    lit: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // 图标"点亮"时的弹簧缩放
    val scale by animateFloatAsState(
        targetValue = if (lit) 1f else 0.92f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "lit",
    )
    // A disabled button gets no tap handler at all and has no separate disabled look.
    Column(
        modifier =
            Modifier.widthIn(min = 52.dp).let {
                if (enabled) {
                    it.tap(onClick)
                } else {
                    it
                }
            },
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A fixed 48×40 dp slot. requiredSize lets each icon keep its own size (39 to 49 dp), even
        // past the 40 dp height, and stay centred, so the captions line up across buttons.
        Box(
            modifier = Modifier.size(48.dp, 40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // 浅投影：下移并模糊的半透明黑色图标
            Icon(
                imageVector = icon,
                modifier =
                    Modifier
                        .requiredSize(iconSize)
                        .offset(y = 1.dp)
                        .blur(3.dp, BlurredEdgeTreatment.Unbounded),
                contentDescription = null,
                tint = Color.Black.copy(alpha = 0.22f),
            )
            // Drawn after the blurred shadow copy, so it sits on top. Only this copy scales with
            // lit.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier =
                    Modifier.requiredSize(iconSize).graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    },
                tint = tint,
            )
        }
        // caption：12.5sp、细描影
        Text(
            text = caption,
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            style =
                TextStyle(
                    letterSpacing = 0.4.sp,
                    shadow = Shadow(Color(0x73000000), Offset(0f, 2f), 4f),
                    lineHeight = 14.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            maxLines = 1,
        )
    }
}

/**
 * Hosts the inflated PlayerView. Landscape videos fit inside the view,
 * portrait ones are zoomed to fill it.
 */
@Composable
private fun VideoSurface(playback: ShortPlayback) {
    // A 16:9 video gives 1.78 and is fitted. 9:16 gives 0.56 and a square gives 1.0, and both are
    // zoomed to fill.
    val landscape = playback.videoAspect > 1f
    // The factory inflates the PlayerView once, hides its controls, makes its shutter transparent
    // so the poster beneath shows before the first frame, and keeps the screen on while shown.
    // onRelease detaches the player. update reassigns the player only when it changed, so a new
    // ShortPlayback swaps players without rebuilding the view.
    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.shorts_texture_player, null) as PlayerView
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            view.useController = false
            view.setShutterBackgroundColor(0)
            view.keepScreenOn = true
            view
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.player = null },
        update = { v ->
            if (v.player !== playback.player) {
                v.player = playback.player
            }
            v.resizeMode = if (landscape) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        },
    )
}

/**
 * Floating heart burst: a two-phase pop (fast pop, then settle) while the
 * heart drifts upward and fades out; each heart removes itself when done.
 */
@Composable
private fun HeartBurst(hearts: MutableList<Heart>) {
    // Iterates over a copy, because each heart removes itself from the live list when its
    // animation ends.
    hearts.toList().forEach { heart ->
        androidx.compose.runtime.key(heart.id) {
            // Remembered under the heart's id, so each heart keeps its own progress while others
            // are added or removed.
            val progress = remember { Animatable(0f) }
            // Runs once per heart: 800 ms from 0 to 1, then the heart removes itself.
            LaunchedEffect(Unit) {
                progress.animateTo(1f, tween(800))
                hearts.remove(heart)
            }
            val t = progress.value
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = null,
                tint = LikeRed,
                modifier = Modifier
                    .offset {
                        // The 90 dp icon is centred on the tap point and rises 60 dp over the
                        // animation; at t = 0.5 it is 30 dp above the tap.
                        IntOffset(
                            (heart.point.x - 45.dp.toPx()).roundToInt(),
                            (heart.point.y - 45.dp.toPx() - t * 60.dp.toPx()).roundToInt(),
                        )
                    }
                    .size(90.dp)
                    .graphicsLayer {
                        // Scale grows from 0.6 to 1.1 in the first quarter, then slowly to 1.4: t
                        // = 0.25 gives 1.1 and t = 1 gives 1.4.
                        val scale = if (t < 0.25f) 2f * t + 0.6f
                        else (t - 0.25f) * 0.4f + 1.1f
                        scaleX = scale
                        scaleY = scale
                        // Fully opaque until t = 0.6, then a linear fade: t = 0.8 gives 0.5 and t
                        // = 1 gives 0.
                        alpha = if (t < 0.6f) 1f else (1f - t) / 0.4f
                    },
            )
        }
    }
}

/** Formats seconds as HH:MM:SS, clamped to 0..240 hours; non-finite input shows zero. */
fun clockText(seconds: Double): String {
    // 864 000 s is the 240-hour cap. NaN or infinity show as 00:00:00.
    val safe = if (seconds.isFinite()) seconds.coerceIn(0.0, 864_000.0) else 0.0
    // Truncates rather than rounds: 3725.9 becomes 3725.
    val total = safe.toInt()
    // Example: 3725 gives 1 h, 2 min and 5 s, so "01:02:05". The cap gives "240:00:00", because
    // %02d is only a minimum width.
    val hours = total / 3600
    val minutes = (total / 60) % 60
    val secs = total % 60
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
}

/** The scrub progress bar: a time label row, a line and a draggable knob.
 *  The track animates thicker and the knob larger while scrubbing; the knob
 *  shows while revealed or scrubbing. Dragging scrubs continuously, a tap jumps. */
@Composable
fun ShortProgressBar(
    playback: ShortPlayback,
    revealed: Boolean,
    onScrub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fraction under the finger while dragging, null otherwise. While set, it overrides the
    // playback position.
    var dragFraction: Float? by remember { mutableStateOf<Float?>(null) }
    val displayDuration = playback.displayDuration
    val scrubbing = dragFraction != null
    val expanded = revealed || scrubbing
    // Example: a position of 30 s in a 120 s episode gives 0.25. An unknown duration of 0 gives 0.
    val fraction = dragFraction
        ?: if (displayDuration > 0) (playback.position / displayDuration).toFloat().coerceIn(0f, 1f) else 0f

    // Track thickness: 2dp idle, 3dp revealed, 4dp while scrubbing.
    val lineHeight by animateDpAsState(
        targetValue = when {
            scrubbing -> 4.dp
            expanded -> 3.dp
            else -> 2.dp
        },
        label = "line",
    )
    // The knob grows from 12 to 16 dp while scrubbing.
    val knobSize by animateDpAsState(if (scrubbing) 16.dp else 12.dp, label = "knob")
    // The pointerInput lambdas are keyed on Unit and would capture the first
    // onScrub closure forever, so read the newest through rememberUpdatedState.
    val onScrubState = androidx.compose.runtime.rememberUpdatedState(onScrub)
    // Same for the duration, so a Unit-keyed lambda never divides by a stale one.
    val durationState = androidx.compose.runtime.rememberUpdatedState(displayDuration)

    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Ltr,
    ) {
    // The scrubber must not mirror under RTL layouts, so pin LTR for the bar.
    Column(modifier.padding(horizontal = 14.dp).padding(top = 9.dp)) {
        // Time labels, monospaced so clock ticks don't jitter widths.
        Row(Modifier.fillMaxWidth()) {
            // Elapsed time; a negative position shows as zero.
            Text(
                clockText(kotlin.math.max(0.0, playback.position)),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.weight(1f))
            // Remaining time with a leading minus, never below zero.
            Text(
                "-" + clockText(kotlin.math.max(0.0, displayDuration - playback.position)),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Track + knob: the hit strip is tall (24dp) for easy grabs.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .pointerInput(Unit) {
                    // Drag scrubbing: follow the finger, seek on release.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val width = size.width.toFloat()
                            if (width > 0f) {
                                // Drag start jumps the preview to the touch point. A zero width,
                                // before layout, is ignored.
                                dragFraction = (offset.x / width).coerceIn(0f, 1f)
                            }
                        },
                        onDrag = { change, _ ->
                            val width = size.width.toFloat()
                            if (width > 0f) {
                                dragFraction = (change.position.x / width).coerceIn(0f, 1f)
                                // Each drag step reports a scrub, which keeps the bar revealed by
                                // restarting its 3 s timer.
                                onScrubState.value()
                            }
                        },
                        onDragEnd = {
                            dragFraction?.let { fraction ->
                                playback.player.seekTo((fraction * durationState.value * 1000).toLong())
                            }
                            dragFraction = null
                            onScrubState.value()
                        },
                        onDragCancel = { dragFraction = null },
                    )
                }
                .pointerInput(Unit) {
                    // A tap seeks at once. Both a tap and the end of a drag seek to fraction ×
                    // duration × 1000 ms, so 0.5 of a 120 s episode seeks to 60 000 ms. A
                    // cancelled drag only clears the preview without seeking.
                    detectTapGestures { offset ->
                        val width = size.width.toFloat()
                        if (width > 0f) {
                            playback.player.seekTo(
                                ((offset.x / width).coerceIn(0f, 1f) * durationState.value * 1000).toLong()
                            )
                            // Clears any drag preview so the bar returns to the playback position.
                            dragFraction = null
                            onScrubState.value()
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Tracks: full-width secondary (unwatched) and primary (progress).
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(lineHeight)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.24f)),
            )
            // The bright track's width is the progress fraction of the bar, drawn over the dim
            // full-width track.
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(lineHeight)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.9f)),
            )
            // The knob shows only while the bar is revealed or being scrubbed.
            if (expanded) {
                // Offset the knob itself so it stays fully inside the bar at both ends.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Example: a 300 dp bar with a 12 dp knob gives 288 dp of travel, so a
                    // fraction of 0.5 puts the knob's left edge at 144 dp.
                    val travel = (maxWidth - knobSize).coerceAtLeast(0.dp)
                    Box(
                        Modifier
                            .offset(x = travel * fraction.coerceIn(0f, 1f).toFloat())
                            .size(knobSize)
                            .clip(CircleShape)
                            .background(Color.White),
                    )
                }
            }
        }
    }
    }
}

/**
 * Modal bottom sheet with the episode grid. Dismissing it calls close, which the page uses to hide
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortEpisodePicker(movie: Movie, episodes: List<ShortEpisode>, currentId: String, loading: Boolean, select: (ShortEpisode) -> Unit, close: () -> Unit) {
    val colors = Cinema.colors
    ModalBottomSheet(onDismissRequest = close, sheetState = androidx.compose.material3.rememberModalBottomSheetState(), containerColor = colors.background) {
        ShortEpisodePickerSheet(episodes, currentId, select, movie, close, colors, loading)
    }
}

// The episode picker sheet's body: a header row with the poster, title, episode count
// and a close button, an empty or loading notice, and a grid of episode items that
// scrolls to the selected episode.
@Composable
private fun ColumnScope.ShortEpisodePickerSheet(
    episodes: List<ShortEpisode>,
    currentId: String,
    onPick: (ShortEpisode) -> Unit,
    movie: Movie,
    onClose: () -> Unit,
    colors: CinemaColors,
    loading: Boolean,
) {
    // header + exit
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The header uses movie.image, not the cover from the details.
        Poster(
            movie.image,
            Modifier
                .width(44.dp)
                .height(62.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                movie.title,
                color = colors.foreground,
                fontSize = IosText.body,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Counts the deduplicated list that loadDetails produced.
            Text(
                tr("جەمئىي {0} قىسىم", episodes.size),
                color = colors.foreground.copy(alpha = 0.55f),
                fontSize = IosText.caption
            )
        }
        // A 44 dp tap target around the 32 dp visible circle.
        Box(
            Modifier
                .size(44.dp)
                .tap(onClose),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(colors.ink.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    NikapIcons.xmark,
                    contentDescription = tr("يامماق"),
                    modifier = Modifier.size(15.dp),
                    tint = colors.foreground.copy(alpha = 0.8f)
                )
            }
        }
    }
    // ===== body =====
    if (episodes.isEmpty()) {
        // With an empty list a spinner shows while details load, and otherwise the empty text. The
        // grid below is still composed and shows no cells.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 40.dp, bottom = 60.dp), contentAlignment = Alignment.Center
        ) {
            if (loading) CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = colors.foreground,
                strokeWidth = 2.dp
            )
            else Text(tr("ھازىرچە قىسمى يوق"), color = colors.foreground.copy(alpha = 0.6f))
        }
    }
    // Gives -1 when the current id is not in the list.
    val currentIndex = episodes.indexOfFirst { it.id == currentId }
    // Starts scrolled to the row of the current episode in the 5-column grid: index 12 gives 10,
    // and -1 is clamped to 0. The state is remembered, so later changes of currentId do not
    // scroll.
    val scrollState = rememberLazyGridState(
        initialFirstVisibleItemIndex = ((currentIndex.coerceAtLeast(0)) / 5) * 5
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        state = scrollState,
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keyed by episode id, which loadDetails keeps unique. The cell body comes from
        // EpisodeGridItem for position idx.
        itemsIndexed(episodes, key = { _, e -> e.id }) { idx, _ ->
            EpisodeGridItem(episodes, currentId, onPick).Content(this, idx)
        }
    }
}

// ── Episode grid ────────────────────

@Composable
internal fun EpisodeCell(
    index: Int,
    episode: ShortEpisode,
    current: Boolean,
    onClick: () -> Unit,
) {
    val c = Cinema.colors
    val shape = RoundedCornerShape(12.dp)
    // Locked means listed as available but not playable. An unavailable episode is instead dimmed
    // to 35% and takes no taps.
    val locked = episode.available && !episode.canPlay
    Box(
        modifier = Modifier
            .aspectRatio(1.15f)
            .graphicsLayer { alpha = if (episode.available) 1f else 0.35f }
            .clip(shape)
            .let {
                // The current cell gets a gradient fill; others get a faint fill with a hairline
                // border.
                if (current) it.background(
                    Brush.linearGradient(listOf(Color(0xFF9ED6FF), c.accent)),
                )
                else it
                    .background(c.ink.copy(alpha = 0.07f))
                    .border(0.6.dp, c.ink.copy(alpha = 0.08f), shape)
            }
            .let { if (episode.available) it.tap(onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        // Shows the 1-based position in the list, not the episode's own number.
        Text(
            (index + 1).toString(),
            color = if (current) Color.Black.copy(alpha = 0.85f) else c.foreground.copy(alpha = 0.9f),
            fontSize = 17.sp,
            fontWeight = if (current) FontWeight.ExtraBold else FontWeight.SemiBold,
            fontFamily = FontFamily.Default,
        )
        if (current) {
            // Equalizer bars in the bottom corner mark the current cell.
            PlayingBars(Modifier.align(Alignment.BottomEnd).padding(6.dp))
        }
        // The lock badge is hidden on the current cell.
        if (locked && !current) {
            Icon(
                NikapIcons.lockFill, null,
                modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).size(9.dp),
                tint = c.accent,
            )
        }
    }
}

/** Three equalizer bars animating for the current episode. */
@Composable
private fun PlayingBars(modifier: Modifier) {
    val t = rememberInfiniteTransition(label = "bars")
    // p runs from 0 to 1 in 450 ms, then back, indefinitely.
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(450, easing = LinearEasing), RepeatMode.Reverse),
        label = "p",
    )
    // Each bar's height in dp is lo + (hi - lo) × p. Bar 1 grows from 3 to 8, bar 2 shrinks from 9
    // to 4 and bar 3 grows from 5 to 10, so the middle bar moves against the others.
    val lo = listOf(3f, 9f, 5f)
    val hi = listOf(8f, 4f, 10f)
    // Bars align to the bottom of a 10 dp row, so they grow upward.
    Row(
        modifier.height(10.dp),
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        repeat(3) { i ->
            Box(
                Modifier.width(2.dp).height((lo[i] + (hi[i] - lo[i]) * p).dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.7f)),
            )
        }
    }
}
