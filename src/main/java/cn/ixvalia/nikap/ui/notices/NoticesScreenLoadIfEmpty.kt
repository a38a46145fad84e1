/*
 * Loads notices with refresh set to true only while items is empty. An empty list starts a
 * refresh, while a list already holding 20 items loads exactly like noticesScreenLoadMore.
 */
package cn.ixvalia.nikap.ui.notices

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun noticesScreenLoadIfEmpty(
    items: SnapshotStateList<NoticeItem>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
) = noticesScreenLoad(items, loading, hasMore, error, page, refresh = items.isEmpty())
