package cn.ixvalia.nikap.ui.shorts

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Nav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun toggleFavorite(scope: CoroutineScope, busy: MutableState<Boolean>, movie: Movie, favorite: MutableState<Boolean>, favoriteCount: MutableIntState) {
    if (busy.value) return
    if (!Account.isLoggedIn()) { Nav.openLogin(); return }
    // The account scope is captured before the request so the answer can be dropped if another
    // account signed in meanwhile.
    val scopeKey = Account.scope
    busy.value = true
    scope.launch {
        try {
            val response = Account.request("member/favorites/toggle", mapOf(
                "movie_id" to movie.id,
                "value" to if (favorite.value) 0 else 1
            ))
            val data = JsonValue.obj(response)
            // Ignore the answer if the signed-in account changed while the request was running
            if (data["favorite"] != null && scopeKey == Account.scope) {
                val before = favorite.value
                favorite.value = JsonValue.bool(data["favorite"])
                // The count moves only when the server's value differs from the local one, and
                // never goes below zero. For example, a count of 0 with the favorite turned off
                // stays 0, not -1.
                if (favorite.value != before) favoriteCount.intValue = maxOf(0, favoriteCount.intValue + if (favorite.value) 1 else -1)
            }
        } catch (e: Exception) {
            // A failed request leaves the favorite state unchanged
        } finally {
            // Runs even on failure, so the toggle is never left blocked.
            busy.value = false
        }
    }
}

private fun share(movie: Movie, context: Context, shareCount: MutableIntState) {
    val url = "https://shorts.example/m/${movie.id}"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${movie.title}\n$url")
    }
    // runCatching keeps a failed chooser launch from crashing. NEW_TASK lets a non-Activity
    // context start it.
    runCatching { context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    if (Account.isLoggedIn()) shareCount.intValue = shareCount.intValue + 1
}

private fun tapScreen(
    scope: CoroutineScope,
    playbackState: MutableState<ShortPlayback?>,
    ready: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    job: MutableState<Job?>,
    context: Context,
    movie: Movie,
    episodes: MutableState<List<ShortEpisode>>,
    loading: MutableState<Boolean>,
    title: MutableState<String>,
    started: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    episodeIndex: MutableIntState,
    episodeCount: MutableIntState,
    position: MutableIntState,
    duration: MutableIntState,
    source: MutableState<String>,
    quality: MutableState<String>
) {
    val playback = playbackState.value
    // With no ready playback, a tap starts loading from scratch and clears the paused flag.
    if (!ready.value || playback == null) {
        paused.value = false
        beginPlayback(scope, job, playbackState, ready, context, movie, episodes, loading, title, started, muted, fullscreen, episodeIndex, episodeCount, position, duration, source, quality)
        return
    }
    // The paused flag records the user's choice, so ON_START will not resume a video the user
    // paused.
    if (playback.isPlaying) {
        paused.value = true
        playback.pause()
    } else {
        paused.value = false
        scope.launch {
            playback.resume()
        }
    }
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
    // The observer is keyed on the owner and removed on dispose, so a replaced owner never keeps a
    // stale observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val playback = playbackState.value
            when (event) {
                // ON_STOP pauses without setting the paused flag, so playback can resume on
                // ON_START.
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
