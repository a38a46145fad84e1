/*
 * Calls loadMyComments with reset set only when items is empty: an empty list gives reset = true,
 * a list of 5 comments gives false.
 */
package cn.ixvalia.nikap.ui.mycomments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun loadNextMyCommentsIfEmpty(
    items: SnapshotStateList<MyComment>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState
) {
    loadMyComments(items, loading, hasMore, error, page, reset = items.isEmpty())
}
