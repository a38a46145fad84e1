package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.PagingSpinner
import cn.ixvalia.nikap.ui.tap
import kotlin.collections.listOf
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Trailing grid item: retry, initial loading and load-more states.
@Composable
private fun LazyGridItemScope.SearchScreenItem(
    result: List<*>,
    errorByPage: SnapshotStateMap<Int, Boolean>,
    coroutineScope: CoroutineScope,
    hasNextByPage: SnapshotStateMap<Int, Boolean>,
    pageHolder: MutableIntState,
    loadingByPage: SnapshotStateMap<Int, Boolean>,
    kindByPage: SnapshotStateMap<Int, SearchPageKind>,
    endReachedByTab: MutableState<Boolean>,
    colors: CinemaColors,
) {
    // Nothing loaded and the request failed: show a centred tap-to-retry text.
    if (result.isEmpty() && errorByPage[pageHolder.intValue] == true) {
        // The tap retries through the same nextPage call as auto-loading, so both paths update the
        // same per-page maps.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 120.dp)
                .tap { coroutineScope.launch { nextPage(pageHolder, loadingByPage, hasNextByPage, errorByPage, kindByPage, endReachedByTab) } },
            contentAlignment = Alignment.Center,
        ) {
            Text(tr("قايتا سىناش"), color = colors.link, style = IosText.body)
        }
        // Return early so a failed empty page never also shows the spinner.
        return
    }
    // Nothing loaded yet: show a centred spinner.
    if (result.isEmpty()) {
        Box(
            Modifier.fillMaxWidth().heightIn(min = 160.dp),
            contentAlignment = Alignment.Center,
        ) { PagingSpinner() }
        return
    }
    // Auto-load next page when this trailing item scrolls into view.
    if (hasNextByPage[pageHolder.intValue] == true) {
        val loadingMore = endReachedByTab.value
        AutoLoadMore(loadingMore) {
            coroutineScope.launch { nextPage(pageHolder, loadingByPage, hasNextByPage, errorByPage, kindByPage, endReachedByTab) }
        }
    } else {
        // With no next page, a small spacer pads the end of the grid instead.
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    }
}


/**
 * Cells fade in bands of three: row = index / 3, and each row's gradient runs from its own alpha
 * to the next row's, so stacked rows join without a step. Index 4 is row 1, going from 0.10 × 2/3
 * ≈ 0.067 to 0.10 × 1/3 ≈ 0.033.
 */
private fun rankCellBrush(index: Int, count: Int, accent: androidx.compose.ui.graphics.Color): androidx.compose.ui.graphics.Brush {
    val row = index / 3
    // From row 3 (index 9) on, the value goes negative and is clamped to 0, so those cells are
    // fully transparent.
    val topAlpha = (0.10f * (1f - row.toFloat() / 3f)).coerceAtLeast(0f)
    val bottomAlpha = (0.10f * (1f - (row + 1).toFloat() / 3f)).coerceAtLeast(0f)
    return androidx.compose.ui.graphics.Brush.verticalGradient(
        colors = listOf(
            accent.copy(alpha = topAlpha),
            accent.copy(alpha = bottomAlpha),
        )
    )
}
