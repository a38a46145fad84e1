/*
 * Asks for the next page by calling loadMyComments with reset = false, passing through the
 * caller's shared list, loading, hasMore, error and page states.
 */
package cn.ixvalia.nikap.ui.mycomments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun loadNextMyComments(
    items: SnapshotStateList<MyComment>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState
) {
    loadMyComments(items, loading, hasMore, error, page, reset = false)
}
