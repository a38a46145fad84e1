/*
 * Renders one cell of a three-column ranking grid in search results. The cell looks up its item by
 * index, paints a background from rankCellBrush using the index and the total count, and shows a
 * RankCard numbered from one.
 */
package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.ui.CinemaColors

internal class SearchItemContent(
    private val items: List<HotItem>,
    private val allItems: List<HotItem>,
    private val colors: CinemaColors,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Column position drives the padding: index 4 gives col 1, the middle column.
        val col = index % 3
        // Outer columns use 16 plus 1.333 and the middle uses 8.667 twice, so each cell's
        // horizontal padding totals about 17.333dp and content widths stay equal.
        val middleColumnInset = 8.667f.dp
        Box(
            modifier = Modifier
                .background(rankCellBrush(index, allItems.size, colors.accent))
                .padding(
                    start =
                        when (col) {
                            0 -> 16f.dp
                            1 -> middleColumnInset
                            else -> 1.333f.dp
                        },
                    end =
                        when (col) {
                            0 -> 1.333f.dp
                            1 -> middleColumnInset
                            else -> 16f.dp
                        },
                    bottom = 16f.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) { RankCard(index + 1, item) }
    }
}
