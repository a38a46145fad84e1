/*
 * Draws one entry of the updates list as a card and, when that entry is the last one in the shared
 * list state, more pages are flagged and no load is running, starts loading the next page. Every
 * state holder it keeps is handed to loadTodayUpdatesPage with resetPage = false, so the next page
 * builds on the current page state.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TodayUpdatesItemContent(
    private val items: List<TodayUpdate>,
    private val itemsState: MutableState<List<TodayUpdate>>,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val ticket: MutableIntState,
    private val error: MutableState<String?>,
    private val page: MutableIntState,
    private val day: MutableIntState,
    private val lang: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The card reads from the items snapshot, while the last-item check below reads the
        // current itemsState value.
        val update = items[index]
        TodayUpdateCard(update)
        // Reaching the last item loads the next page.
        if (
            index == itemsState.value.lastIndex &&
                hasMore.value &&
                !loading.value
        ) {
            // Keyed on the list size, so a new load launches only after the list has grown;
            // recomposing at the same size does not start a second load.
            LaunchedEffect(itemsState.value.size) {
                loadTodayUpdatesPage(
                    ticket,
                    loading,
                    error,
                    page,
                    day,
                    lang,
                    itemsState,
                    hasMore,
                    resetPage = false
                )
            }
        }
    }
}
