package cn.ixvalia.nikap.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun queryText(state: MutableState<String>) = state.value

private fun labelText(state: MutableState<String>) = state.value

private fun historyItems(state: MutableState<List<String>>) = state.value

private fun suggestionItems(state: MutableState<List<String>>) = state.value

internal fun selectedTab(state: MutableIntState) = state.intValue

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentFeed(state: MutableState<MovieFeed>) = state.value

private fun search(
    focus: FocusManager,
    scope: CoroutineScope,
    current: MutableState<String>,
    keyword: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
    query: String,
) {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return
    focus.clearFocus()
    setLabelText(current, trimmed)
    setQuery(keyword, trimmed)
    SearchHistory.remember(trimmed)
    setHistory(history, SearchHistory.all())
    val next = MovieFeed()
    setFeed(feed, next)
    scope.launch { next.load("search/index", mapOf("keyword" to trimmed)) }
}

private fun submit(
    query: MutableState<String>,
    suggestions: MutableState<List<String>>,
    focus: FocusManager,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
) {
    // A blank query falls back to the first suggestion. With none, search returns early.
    if (queryText(query).isBlank()) suggestionItems(suggestions).firstOrNull()?.let { setQuery(query, it) }
    search(focus, scope, keyword, query, history, feed, queryText(query))
}

// Loads a page of the hot-search ranking for the tab at [index]; with [more] the next page is appended.
internal suspend fun loadRank(
    itemsByRank: SnapshotStateMap<Int, List<HotItem>>,
    hasMoreByRank: SnapshotStateMap<Int, Boolean>,
    errorByRank: SnapshotStateMap<Int, Boolean>,
    pageByRank: SnapshotStateMap<Int, Int>,
    loading: MutableState<Boolean>,
    index: Int,
    more: Boolean,
) {
    // Only one load runs at a time across all tabs. A first-page load is skipped once the tab has
    // items, and paging needs hasMore to be exactly true.
    if (isLoading(loading) || !more && itemsByRank.containsKey(index) || more && hasMoreByRank[index] != true) return
    setLoading(loading, true)
    errorByRank.remove(index)
    // A stored page 2 requests page 3. With no stored page, "more" requests page 2.
    val page = if (more) (pageByRank[index] ?: 1) + 1 else 1
    val tab = rankTabs[index]
    try {
        val root = JsonValue.obj(MovieApi.request(
                "h5api/content/hotSearch",
                mapOf("page_size" to "9", "page" to page.toString(), tab.key to tab.value),
            ))
        val movies = JsonValue.movies(root["items"]).filter { it.id.isNotEmpty() }
        val mapped = movies.map(::hotItem)
        val existing = if (more) itemsByRank[index].orEmpty() else emptyList()
        val ids = HashSet<String>()
        existing.forEach { item -> ids.add(item.movie.id) }
        // HashSet.add returns false for an id already seen, so duplicates within this batch or
        // already shown are dropped.
        val unique = mapped.filter { item -> ids.add(item.movie.id) }
        itemsByRank[index] = existing + unique
        pageByRank[index] = page
        val pagination = JsonValue.obj(root["pagination"])
        // Without has_more, a full raw page of 9 items, counted before the id filter, means more
        // may follow.
        val hasMore = pagination["has_more"]?.let(JsonValue::bool) ?: (JsonValue.list(root["items"]).size >= 9)
        // An empty mapped page stops paging even if the server reports more.
        hasMoreByRank[index] = hasMore && mapped.isNotEmpty()
    } catch (e: Exception) {
        // A failed "more" load keeps the list and hasMore, so it can be retried.
        if (!more) errorByRank[index] = true
    }
    setLoading(loading, false)
}
