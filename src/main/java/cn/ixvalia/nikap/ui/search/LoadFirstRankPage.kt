package cn.ixvalia.nikap.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Loads rankings for the tab's current index; differs from loadNextRankPage only in passing false as
 * loadRank's last argument.
 */
internal suspend fun loadFirstRankPage(
    tab: MutableIntState,
    rankings: SnapshotStateMap<Int, List<HotItem>>,
    rankMore: SnapshotStateMap<Int, Boolean>,
    rankFailed: SnapshotStateMap<Int, Boolean>,
    rankPages: SnapshotStateMap<Int, Int>,
    rankLoading: MutableState<Boolean>,
) = loadRank(rankings, rankMore, rankFailed, rankPages, rankLoading, tab.intValue, false)
