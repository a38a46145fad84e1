package cn.ixvalia.nikap.ui.shorts

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun beginPlayback(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    playback: MutableState<ShortPlayback?>,
    starting: MutableState<Boolean>,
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
    selectedEpisodeId: MutableState<String?>,
    fromBeginning: Boolean
) {
    // Any running job and playback are stopped first, so two launches never write to playback at
    // once.
    cancelPlayback(job, playback)
    starting.value = true
    // Captured before launching so the check after loading can detect an account switch.
    val requestScope = Account.scope
    job.value = scope.launch {
        // Details are fetched only when no episodes are loaded yet; a later call reuses the list.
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
        // Prefers the selected episode when it is available, otherwise falls back to the first
        // available one.
        val episode = episodes.value.firstOrNull {
            it.id == selectedEpisodeId.value && it.available
        } ?: episodes.value.firstOrNull { it.available }
        if (episode == null) {
            // Keeps an error already set while loading details rather than replacing it.
            error.value = error.value ?: tr("\u06be\u0627\u0632\u0649\u0631\u0686\u06d5 \u0642\u0649\u0633\u0645\u0649 \u064a\u0648\u0642")
            return@launch
        }
        error.value = null
        selectedEpisodeId.value = episode.id
        val newPlayback = ShortPlayback(context.applicationContext, movie.id, episode.id, fromBeginning)
        // Stored before authorize() so a later cancelPlayback can reach it.
        playback.value = newPlayback
        newPlayback.authorize()
    }
}
private fun adjacentEpisode(
    episodes: MutableState<List<ShortEpisode>>,
    selectedEpisodeId: MutableState<String?>,
    forward: Boolean
): Int? {
    // An unknown selection counts as the first available episode; null only when none is
    // available.
    val current = episodes.value.indexOfFirst { it.id == selectedEpisodeId.value }
        .takeIf { it >= 0 } ?: episodes.value.indexOfFirst { it.available }.takeIf { it >= 0 }
        ?: return null
    val target = if (forward) current + 1 else current - 1
    // Unavailable neighbours are not skipped: stepping forward from the last index (4 of 5) gives
    // 5, out of range, so null.
    return target.takeIf { it in episodes.value.indices && episodes.value[it].available }
}
private fun changeEpisode(
    episodes: MutableState<List<ShortEpisode>>,
    selectedEpisodeId: MutableState<String?>,
    job: MutableState<Job?>,
    playback: MutableState<ShortPlayback?>,
    noticeText: MutableState<String>,
    noticeCount: MutableIntState,
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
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
        // Selection is set before beginPlayback so it plays this episode, from the start.
        selectedEpisodeId.value = episodes.value[index].id
        showNotice(noticeText, noticeCount, tr("{0}-\u0642\u0649\u0633\u0649\u0645", episodes.value[index].number))
        beginPlayback(
            scope,
            job,
            playback,
            starting,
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
    // Ignored until like state is loaded and while a request is in flight, so taps never overlap.
    if (!likeReady.value || likeBusy.value) return
    val requestScope = Account.scope
    likeBusy.value = true
    scope.launch {
        try {
            val result = JsonValue.obj(
                Account.request(
                    "member/like/toggle",
                    mapOf(
                        "movie_id" to movie.id,
                        "value" to if (!liked.value) 1 else 0
                    )
                )
            )
            if (result["liked"] != null && requestScope == Account.scope) {
                val before = liked.value
                liked.value = JsonValue.bool(result["liked"])
                // The count moves only when the state really changed and never drops below zero.
                if (liked.value != before) likeCount.intValue =
                    (likeCount.intValue + if (liked.value) 1 else -1).coerceAtLeast(0)
            }
        } catch (_: Exception) {
        } finally {
            // Runs on failure or account change too, so the button is never left busy.
            likeBusy.value = false
        }
    }
}
