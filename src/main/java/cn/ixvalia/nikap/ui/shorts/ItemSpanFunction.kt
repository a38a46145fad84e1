package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, ShortEpisode) -> GridItemSpan,
    private val items: List<ShortEpisode>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * index is the item index; an out-of-range index throws at items[index] before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
