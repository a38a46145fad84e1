package cn.ixvalia.nikap.ui.shorts

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Poster
import kotlinx.coroutines.CoroutineScope

// Builds the episode surface of one page. The handlers read the page state when they run,
// so they are remembered once and keep seeing the current values.
@Composable
private fun ShortDramaContent(
    movie: Movie,
    active: Boolean,
    warm: Boolean,
    onBack: () -> Unit,
    hearts: SnapshotStateList<Heart>,
    scope: CoroutineScope,
    context: Context,
    playback: MutableState<ShortPlayback?>,
    paused: MutableState<Boolean>,
    posterUrl: MutableState<String>,
    title: MutableState<String>,
    fullscreen: MutableState<Boolean>,
    seeking: MutableState<Boolean>,
    episodeTitle: MutableState<String>,
    liked: MutableState<Boolean>,
    favorite: MutableState<Boolean>,
    likes: MutableIntState,
    favorites: MutableIntState,
    shares: MutableIntState,
    views: MutableIntState,
    locked: MutableState<Boolean>,
    loginStartedForEpisode: MutableState<Boolean>,
    episodes: MutableState<List<ShortEpisode>>,
    loading: MutableState<Boolean>,
    currentEpisode: MutableState<Int>,
    playError: MutableState<String?>,
    tapCount: MutableIntState,
    speedBoosted: MutableState<Boolean>,
    favoriteBusy: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    episodeListVisible: MutableState<Boolean>
) {
    // No login is asked while the page is locked. Otherwise it is asked when nobody is logged in,
    // or while a login started for this episode is still pending.
    val loginRequired = !locked.value && (!Account.isLoggedIn() || loginStartedForEpisode.value)
    // Keys cover only the plain values captured here. The state holders are read when the tap
    // runs.
    val onTap = remember(scope, movie, context) {
        {
            tapScreen(
                scope, playback, paused, fullscreen, loading, context, movie, episodes, currentEpisode,
                posterUrl, favorite, liked, loginStartedForEpisode, likes, favorites, shares, views, title,
                playError
            )
        }
    }
    val onDoubleTap = remember(scope, movie) {
        { position: Offset ->
            hearts.add(Heart(System.nanoTime(), position))
            // A heart is added on every double tap, but the like is toggled only when not yet
            // liked, so a double tap never removes a like.
            if (!liked.value) toggleLike(scope, loginStartedForEpisode, locked, movie, liked, likes)
        }
    }
    // No keys are needed because this reads only the state holders, which give their current
    // values at call time.
    val onLongPressStart = remember {
        {
            seeking.value = true
            // Bumping the counter on each press lets observers react to repeated presses even
            // while seeking is already true.
            tapCount.intValue = tapCount.intValue + 1
            val playable = playback.value
            // Only a playing episode is sped up. A long press while paused shows the seek bar
            // without turning on speedBoosted.
            if (playable != null && playable.isPlaying()) {
                speedBoosted.value = true
                playback.value?.setSpeed(2f)
            }
        }
    }
    val onLongPressEnd = remember {
        {
            // Speed is put back to 1x only when the long press raised it, so releasing a press on
            // a paused episode leaves the speed alone.
            if (speedBoosted.value) {
                speedBoosted.value = false
                playback.value?.setSpeed(1f)
            }
        }
    }
    val onSeekTap = remember {
        {
            seeking.value = true
            tapCount.intValue = tapCount.intValue + 1
        }
    }
    val onLike = remember(scope, movie) {
        { toggleLike(scope, loginStartedForEpisode, locked, movie, liked, likes) }
    }
    val onFavorite = remember(scope, movie) {
        { toggleFavorite(scope, favoriteBusy, movie, favorite, favorites) }
    }
    val onShare = remember(movie, context) { { share(movie, context, shares) } }
    val onShowSheet = remember { { sheetVisible.value = true } }
    val onShowEpisodes = remember { { episodeListVisible.value = true } }
    // Retry reruns the full playback start with the same page state.
    val onRetry = remember(scope, movie, context) {
        {
            beginPlayback(
                scope, loading, playback, paused, context, movie, episodes, currentEpisode, posterUrl,
                favorite, liked, loginStartedForEpisode, likes, favorites, shares, views, title, playError
            )
        }
    }
    EpisodeSurface(
        movie,
        playback.value,
        paused.value,
        active,
        posterUrl.value,
        title.value,
        fullscreen.value,
        seeking.value,
        warm,
        onBack,
        hearts,
        episodeTitle.value,
        liked.value,
        favorite.value,
        likes.intValue,
        favorites.intValue,
        shares.intValue,
        views.intValue,
        loginRequired,
        episodes.value.size,
        onTap,
        onDoubleTap,
        onLongPressStart,
        onLongPressEnd,
        onSeekTap,
        onLike,
        onFavorite,
        onShare,
        onShowSheet,
        onShowEpisodes,
        onRetry,
        speedBoosted.value
    )
}

// Black backdrop with the poster (the movie image when no poster URL is set) and a spinner.
@Composable
private fun LoadingPoster(posterUrl: MutableState<String>, movie: Movie, active: Boolean) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Poster(posterUrl.value.ifEmpty { movie.image }, Modifier.fillMaxSize())
        CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
    }
}

@Composable
private fun SlotContent(content: @Composable () -> Unit) {
    content()
}
