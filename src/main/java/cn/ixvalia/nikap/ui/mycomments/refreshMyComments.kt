/*
 * Always calls loadMyComments with reset = true, passing through the caller's shared list,
 * loading, hasMore, error and page states.
 */
package cn.ixvalia.nikap.ui.mycomments

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun refreshMyComments(
    items: SnapshotStateList<MyComment>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState
) {
    loadMyComments(items, loading, hasMore, error, page, reset = true)
}
