/*
 * Restarts paging by calling loadTodayUpdatesPage with resetPage = true, passing the same loading,
 * error, page, day, language, item and has-more state holders that later page loads use.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun refreshTodayUpdates(
        ticket: MutableIntState,
        loading: MutableState<Boolean>,
        error: MutableState<String?>,
        page: MutableIntState,
        day: MutableIntState,
        lang: MutableState<String>,
        items: MutableState<List<TodayUpdate>>,
        hasMore: MutableState<Boolean>
) {
    loadTodayUpdatesPage(ticket, loading, error, page, day, lang, items, hasMore, resetPage = true)
}
