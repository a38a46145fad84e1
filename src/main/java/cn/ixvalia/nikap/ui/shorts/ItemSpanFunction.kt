package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, ShortEpisode) -> GridItemSpan,
    private val items: List<ShortEpisode>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * p2 is the item index; an out-of-range index throws at items[p2] before span runs.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, p2, items[p2])
}
