package cn.ixvalia.nikap.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Reads tab.intValue once at call time and passes true as loadRank's last argument; otherwise
 * identical to loadFirstRankPage.
 */
internal suspend fun loadNextRankPage(
    tab: MutableIntState,
    rankings: SnapshotStateMap<Int, List<HotItem>>,
    rankMore: SnapshotStateMap<Int, Boolean>,
    rankFailed: SnapshotStateMap<Int, Boolean>,
    rankPages: SnapshotStateMap<Int, Int>,
    rankLoading: MutableState<Boolean>,
) = loadRank(rankings, rankMore, rankFailed, rankPages, rankLoading, tab.intValue, true)
