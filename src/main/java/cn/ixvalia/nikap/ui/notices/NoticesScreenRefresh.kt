/*
 * Reloads notices by calling noticesScreenLoad with refresh fixed to true, using the same shared
 * list, loading, more, error and page state.
 */
package cn.ixvalia.nikap.ui.notices

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun noticesScreenRefresh(
    items: SnapshotStateList<NoticeItem>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
) = noticesScreenLoad(items, loading, hasMore, error, page, refresh = true)
