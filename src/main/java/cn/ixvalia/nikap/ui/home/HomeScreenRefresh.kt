/*
 * Rebuilds the home screen's data: it raises the refreshing flag, reloads config and tabs, then
 * picks one of two paths by isRecommend. Outside the recommend tab, only the category data is
 * reloaded. On the recommend tab, home sections, banners, actors and the all-items feed are
 * reloaded instead. Each step is awaited in turn inside this one suspend call.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection

suspend fun homeScreenRefresh(
    isRecommend: Boolean,
    allFeed: MovieFeed,
    refreshing: MutableState<Boolean>,
    tabs: List<HomeTab>,
    genres: MutableState<List<String>>,
    allTabs: MutableState<List<HomeTab>>,
    selected: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<Pair<String, String>>>,
    sections: MutableState<List<MovieSection>>,
    banners: MutableState<Map<Int, List<MovieBanner>>>,
    shortDramaFeed: MovieFeed,
    cartoonFeed: MovieFeed,
    cartoonCategory: String,
    shortGridFeed: MovieFeed,
    actors: MutableState<List<Actor>>,
    genresByTab: androidx.compose.runtime.snapshots.SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    readyTabs: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    categoryFeeds: MutableMap<String, MovieFeed>,
    latestByTab: androidx.compose.runtime.snapshots.SnapshotStateMap<String, List<Movie>>,
) {
    refreshing.value = true
    // Force a fresh config before reloading the tabs
    AppConfig.load(true)
    // loadCategory below receives the same tabs, selected and genres state, after loadTabs has
    // returned.
    loadTabs(tabs, genres, allTabs, selected)
    if (!isRecommend) {
        loadCategory(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
    } else {
        loadHome(loading, error, categories, sections, banners, shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed)
        loadActors(actors)
        // Uses load rather than more, so the feed is queried again whatever its current page,
        // twelve items per page.
        allFeed.load("catalog/lists", mapOf("page_size" to "12"))
    }
    // Reached only after every load in the chosen branch has returned.
    refreshing.value = false
}
