/*
 * Loads the movie page with one detail request and spreads the reply over Compose states that the
 * caller owns. loadInitialPage passes every state unchanged to loadPage. loadPage sets loading,
 * fetches, then writes detail, episodes, counts, flags, texts, seasons, related and the selection.
 * A reply that arrives after the account scope changed leaves these states untouched. Errors
 * become error text unless the scope changed, cancellation is rethrown, and loading is cleared on
 * every exit.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableIntState
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.shorts.ShortEpisode
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.ui.account.errorText
import java.util.concurrent.CancellationException

/** First load of the whole page. */
internal suspend fun loadInitialPage(
    movie: Movie,
    initialEpisodeId: String?,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    episodes: androidx.compose.runtime.MutableState<List<ShortEpisode>>,
    updateAlert: androidx.compose.runtime.MutableState<String?>,
    planned: MutableIntState,
    favorite: androidx.compose.runtime.MutableState<Boolean>,
    liked: androidx.compose.runtime.MutableState<Boolean>,
    detail: androidx.compose.runtime.MutableState<Movie>,
    summary: androidx.compose.runtime.MutableState<String?>,
    meta: androidx.compose.runtime.MutableState<List<String>>,
    relatedGenre: androidx.compose.runtime.MutableState<String?>,
    seasons: androidx.compose.runtime.MutableState<List<Movie>>,
    related: androidx.compose.runtime.MutableState<List<Movie>>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<ShortEpisode?>,
) {
    // Arguments are positional in the same order as both signatures. Several share a type (String?
    // and Boolean states), so reordering one signature would silently swap states.
    loadPage(
        movie,
        initialEpisodeId,
        loading,
        error,
        episodes,
        updateAlert,
        planned,
        favorite,
        liked,
        detail,
        summary,
        meta,
        relatedGenre,
        seasons,
        related,
        loaded,
        selected,
    )
}

/** GET v5/catalog/detail?id=: the movie, its episodes, and what the page shows around them. */
private suspend fun loadPage(
    movie: Movie,
    initialEpisodeId: String?,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    episodes: androidx.compose.runtime.MutableState<List<ShortEpisode>>,
    updateAlert: androidx.compose.runtime.MutableState<String?>,
    planned: MutableIntState,
    favorite: androidx.compose.runtime.MutableState<Boolean>,
    liked: androidx.compose.runtime.MutableState<Boolean>,
    detail: androidx.compose.runtime.MutableState<Movie>,
    summary: androidx.compose.runtime.MutableState<String?>,
    meta: androidx.compose.runtime.MutableState<List<String>>,
    relatedGenre: androidx.compose.runtime.MutableState<String?>,
    seasons: androidx.compose.runtime.MutableState<List<Movie>>,
    related: androidx.compose.runtime.MutableState<List<Movie>>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<ShortEpisode?>,
) {
    // Captured before the request so the reply can be checked against the scope current when it
    // arrives.
    val requestScope = Account.scope
    loading.value = true
    // Clears an earlier failure so a retry does not keep showing it.
    error.value = null
    try {
        val data = JsonValue.obj(Account.request("v5/catalog/detail?id=${movie.id}"))
        // A reply for another account is dropped.
        if (requestScope != Account.scope) return
        val video = JsonValue.obj(data["video"])
        // Falls back to the passed movie when the reply's video has no id.
        val d = Movie.from(video).takeIf { it.id.isNotEmpty() } ?: movie
        detail.value = d
        val seen = HashSet<String>()
        // Keeps entries with a non-empty id and only the first of each id, since seen.add returns
        // false for a repeat: ids [a, a, b] give [a, b].
        val eps = JsonValue.list(data["episodes"]).map(ShortEpisode::from).filter { it.id.isNotEmpty() && seen.add(it.id) }
        episodes.value = eps
        updateAlert.value = JsonValue.text(data["update_alert"]).trim().ifEmpty { null }
        // Without total_episodes the planned count is the loaded count, e.g. 12 episodes give 12.
        planned.intValue = JsonValue.int(data["total_episodes"]) ?: eps.size
        // Forced false when logged out, whatever the reply says. The same holds for liked.
        favorite.value = Account.isLoggedIn() && JsonValue.bool(data["favorite"])
        liked.value = Account.isLoggedIn() && JsonValue.bool(data["liked"])
        summary.value = d.summary?.trim()?.ifEmpty { null }
        // Up to four trimmed, non-empty values, in the order year, region, language, category.
        meta.value = listOf("year", "region", "mov_lang", "mov_cate").map { JsonValue.text(video[it]).trim() }.filter { it.isNotEmpty() }
        relatedGenre.value = d.category?.trim()?.ifEmpty { null }
        seasons.value = JsonValue.movies(data["seasons"])
        // The movie itself is left out of its own related list.
        related.value = JsonValue.movies(data["related"]).filter { it.id != d.id }
        // The asked-for episode, else the one already playing, else the first that can be opened.
        selected.value = eps.firstOrNull { it.id == initialEpisodeId }
            ?: selected.value?.let { cur -> eps.firstOrNull { it.id == cur.id } }
            ?: eps.firstOrNull { it.available } ?: eps.firstOrNull()
        // Set only after every state is written, so a dropped reply or a failure leaves it as it
        // was.
        loaded.value = true
    } catch (e: CancellationException) {
        // Rethrown so the coroutine ends and the cancellation is not shown as a page error.
        throw e
    } catch (e: Exception) {
        // An error from a request made under another account is not shown.
        if (requestScope == Account.scope) error.value = errorText(e)
    } finally {
        // Runs on every exit, including the early return for a dropped reply and cancellation.
        loading.value = false
    }
}
