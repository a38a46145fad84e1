/*
 * Forwards the home screen's category load to loadCategory, passing the tabs, selected index,
 * per-tab genre rows, ready tabs, genre names, category feeds and latest-per-tab lists unchanged
 * and in the same order.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieFeed

suspend fun homeScreenCategoryLoad(
    tabs: List<HomeTab>,
    selected: MutableIntState,
    genresByTab: androidx.compose.runtime.snapshots.SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    readyTabs: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    genres: MutableState<List<String>>,
    categoryFeeds: MutableMap<String, MovieFeed>,
    latestByTab: androidx.compose.runtime.snapshots.SnapshotStateMap<String, List<Movie>>,
) {
    loadCategory(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
}
