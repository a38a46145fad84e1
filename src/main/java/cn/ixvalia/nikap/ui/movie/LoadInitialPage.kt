package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableIntState
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.shorts.ShortEpisode

/** First load of the whole page. */
private suspend fun loadInitialPage(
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
    // Arguments go by position. loading, favorite, liked and loaded share one type, as do the
    // String? and List<Movie> states, so a swapped pair still compiles and writes to the wrong
    // state.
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
