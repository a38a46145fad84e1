package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun loadCategory(
    tabs: List<HomeTab>,
    selectedTab: MutableIntState,
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    genres: MutableState<List<String>>,
    categoryFeeds: Map<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
) {
    // An out-of-range tab index loads nothing.
    val lang = tabs.getOrNull(selectedTab.intValue)?.value ?: return
    loadCategoryFor(genresByTab, loadedTabs, genres, categoryFeeds, latestMovies, lang)
}

private suspend fun loadCategoryFor(
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    genres: MutableState<List<String>>,
    categoryFeeds: Map<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
    lang: String,
) {
    if (lang.isEmpty()) return
    // If any load throws, the other loads are cancelled and nothing is written.
    coroutineScope {
        val latestDeferred = async { loadLatestMovies(lang) }
        val rowsDeferred = genres.value.map { genre ->
            async { loadGenreMovies(genre, lang) }
        }
        val feedsDeferred = async { loadCategoryFeeds(lang, categoryFeeds) }
        val latest = latestDeferred.await()
        val prev = genresByTab[lang].orEmpty().toMap()
        // Rows keep the order of genres.value. For example, with genres [A, B, C], A failing with
        // an earlier row, B empty and C loaded, the result is [A (earlier row), C].
        val fresh = buildList {
            rowsDeferred.forEach { deferred ->
                val (genre, items) = deferred.await()
                // A failed load keeps the row shown before; an empty result drops it.
                val kept = when {
                    items == null -> prev[genre]?.let { genre to it }
                    items.isNotEmpty() -> genre to items
                    else -> null
                }
                if (kept != null) add(kept)
            }
        }
        // Nothing is written until every load has finished, so the tab's state changes all at
        // once.
        feedsDeferred.await()
        // A null result keeps this tab's earlier latest list.
        if (latest != null) latestMovies[lang] = latest
        genresByTab[lang] = fresh
        // The tab is marked loaded only after its rows are stored, and at most once.
        if (lang !in loadedTabs) loadedTabs.add(lang)
    }
}

private fun launchCategoryLoad(
    scope: CoroutineScope,
    orderReady: Boolean,
    feed: MovieFeed,
    loading: MutableState<*>,
    tabs: List<HomeTab>,
    moviesLoaded: MutableState<*>,
    movies: MutableState<*>,
    selectedTab: MutableIntState,
    trendingItems: MutableState<*>,
    brandItems: MutableState<*>,
    themedItems: MutableState<*>,
    animeItems: MutableState<*>,
    iqiyi: MutableState<*>,
    trending: MovieFeed,
    brands: MovieFeed,
    themedBrandLabel: String,
    anime: MovieFeed,
    genres: MutableState<List<String>>,
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    categoryFeeds: Map<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
) {
    scope.launch {
        loadCategory(
            tabs,
            selectedTab,
            genresByTab,
            loadedTabs,
            genres,
            categoryFeeds,
            latestMovies,
        )
    }
}
