package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.comments.CommentsSheet
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ShortDramaPage(
    movie: Movie,
    active: Boolean,
    initialEpisodeId: String? = null,
    autoStart: Boolean = true,
    swipesEpisodes: Boolean = true,
    feedMode: Boolean = false,
    onFullEpisode: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playback = remember { mutableStateOf<ShortPlayback?>(null) }
    val playbackJob = remember { mutableStateOf<Job?>(null) }
    val started = remember { mutableStateOf(false) }
    val episodes = remember { mutableStateOf<List<ShortEpisode>>(emptyList()) }
    val episodeId = remember { mutableStateOf("") }
    val detailsLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val portraitSource = remember { mutableStateOf("") }
    val liked = remember { mutableStateOf(false) }
    val favorite = remember { mutableStateOf(false) }
    val likeReady = remember { mutableStateOf(false) }
    val likeBusy = remember { mutableStateOf(false) }
    val favoriteBusy = remember { mutableStateOf(false) }
    val likeCount = remember { mutableIntStateOf(0) }
    val favoriteCount = remember { mutableIntStateOf(0) }
    val shareCount = remember { mutableIntStateOf(0) }
    val commentCount = remember { mutableIntStateOf(0) }
    val showEpisodePicker = remember { mutableStateOf(false) }
    val showComments = remember { mutableStateOf(false) }
    val pendingEpisodeId = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val noticeRevision = remember { mutableIntStateOf(0) }
    val tapPaused = remember { mutableStateOf(false) }
    val scrubRevealed = remember { mutableStateOf(false) }
    val scrubRevision = remember { mutableIntStateOf(0) }
    val shareBusy = remember { mutableStateOf(false) }
    val feedEpisodes = remember { mutableStateListOf<ShortEpisode>() }

    // Restarts whenever the page becomes active or inactive, or the account scope changes.
    // Playback is cancelled and `started` reset first, so an inactive page never keeps playing or
    // shows stale progress.
    LaunchedEffect(active, Account.scope) {
        cancelPlayback(playbackJob, playback)
        started.value = false
        if (!active) return@LaunchedEffect
        loadDetails(movie, detailsLoading, episodes, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error)
        // Only seeds the episode when none is chosen yet, so a page that is reactivated resumes
        // the episode the user moved to rather than jumping back to `initialEpisodeId`.
        if (episodeId.value.isEmpty()) initialEpisodeId?.let { episodeId.value = it }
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

    // Only the active page forwards an account change to its playback; inactive pages have already
    // cancelled theirs.
    LaunchedEffect(Account.revision) { if (active) playback.value?.sessionChanged() }

    // When the current episode finishes, move on to the next available one.
    val finished = playback.value?.finished == true
    LaunchedEffect(finished) {
        // Requiring `started` keeps a finish flag from advancing episodes on a page the user never
        // started.
        if (finished && active && started.value) {
            val currentIndex = episodes.value.indexOfFirst { it.id == episodeId.value }
            // An episode id not found in the list gives index -1, so nothing follows. Playback
            // also stops at the last episode or at the first unavailable one, with no wrap-around.
            val next = if (currentIndex >= 0) episodes.value.getOrNull(currentIndex + 1)?.takeIf { it.available } else null
            if (next != null) {
                episodeId.value = next.id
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
                    episodeId = episodeId,
                    showError = true
                )
            }
        }
    }

    // After logging in, play the episode that was picked while logged out.
    LaunchedEffect(Account.isLoggedIn()) {
        val pendingId = pendingEpisodeId.value
        if (Account.isLoggedIn() && pendingId != null) {
            // Cleared before playing so the request runs at most once. If the episode is missing
            // or not available, it is dropped silently.
            pendingEpisodeId.value = null
            val request = episodes.value.firstOrNull { it.id == pendingId && it.available }
            if (request != null) {
                episodeId.value = request.id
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
                    episodeId = episodeId,
                    showError = true
                )
            }
        }
    }

    // Any return to playing clears the tap-pause, so a later ON_START is allowed to resume.
    LaunchedEffect(playback.value?.isPlaying) { if (playback.value?.isPlaying == true) tapPaused.value = false }
    // Keyed on the revision too, so every scrub interaction restarts the 3-second timer instead of
    // hiding early.
    LaunchedEffect(scrubRevealed.value, scrubRevision.intValue) { if (scrubRevealed.value) { delay(3_000); scrubRevealed.value = false } }
    // Keyed on the revision rather than the text, so a repeated notice still gets a fresh 3-second
    // display, provided each notice bumps the revision.
    LaunchedEffect(noticeRevision.intValue) { if (notice.value != null) { delay(3_000); notice.value = null } }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is registered once per lifecycle, so it reads `active` through this holder
    // instead of capturing the value from the first composition.
    val currentActive by rememberUpdatedState(active)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Resumes only on the active, started page and never overrides a pause the user
                // tapped.
                Lifecycle.Event.ON_START -> if (currentActive && started.value && !tapPaused.value) {
                    scope.launch { playback.value?.resume() }
                }
                // Pauses on stop even when inactive; an extra pause is harmless.
                Lifecycle.Event.ON_STOP -> playback.value?.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Leaving composition cancels the load and releases playback, so a page scrolled out of a feed
    // cannot keep running.
    DisposableEffect(Unit) { onDispose { cancelPlayback(playbackJob, playback) } }

    // Wrapped in a lambda so the same stage can be placed inside the swipe stack or shown on its
    // own.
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
            overlayContent = {
                ShortDramaPageOverlay(
                    portraitSource = portraitSource.value.ifEmpty { movie.cover },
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
                    currentNumber = episodes.value.firstOrNull { it.id == episodeId.value }?.number ?: 1,
                    title = movie.title,
                    feedEpisodes = feedEpisodes,
                    notice = notice.value,
                    error = error.value,
                    onSeek = { playback.value?.seek(it) },
                    onStart = { beginPlayback(scope, playbackJob, playback, started, context, movie, episodes, detailsLoading, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error, episodeId) },
                    onOpenComments = { showComments.value = true },
                    onOpenEpisodes = { showEpisodePicker.value = true }
                )
            }
        )
    }

    if (swipesEpisodes) {
        val overlay = @Composable { forward: Boolean -> ShortPeekCover(portraitSource.value.ifEmpty { movie.cover }, forward) }
        // Swiping is disabled while details load or the picker is open, and is allowed only when
        // an adjacent episode exists. A forward swipe while logged out opens login and is refused,
        // but swiping back still works.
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
            overlay
        ) { stage() }
    } else {
        stage()
    }

    if (showComments.value) {
        CommentsSheet(movie.id, onDismiss = { showComments.value = false })
    }

    if (showEpisodePicker.value) {
        // Choosing an episode restarts playback only if something had already started. Otherwise
        // it just selects the episode for the start button.
        ShortEpisodePicker(
            movie = movie,
            episodes = episodes.value,
            currentEpisodeId = episodeId.value,
            loading = detailsLoading.value,
            onEpisodeClick = { episode ->
                if (!Account.isLoggedIn() && episodes.value.firstOrNull()?.id != episode.id) {
                    // Logged-out users may only pick the first episode. Any other pick is
                    // remembered, and the login effect above plays it once the user signs in.
                    pendingEpisodeId.value = episode.id
                    showEpisodePicker.value = false
                    Nav.openLogin()
                    return@ShortEpisodePicker
                }
                episodeId.value = episode.id
                showEpisodePicker.value = false
                if (started.value) beginPlayback(scope, playbackJob, playback, started, context, movie, episodes, detailsLoading, portraitSource, favorite, liked, likeReady, likeCount, favoriteCount, shareCount, commentCount, error, episodeId)
            },
            onDismiss = { showEpisodePicker.value = false }
        )
    }
}
