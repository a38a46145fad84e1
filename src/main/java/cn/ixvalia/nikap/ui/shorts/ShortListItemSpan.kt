package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cn.ixvalia.nikap.core.Movie

/** Resolves the grid span of the movie at the given index through the span function. */
internal class ShortListItemSpan(
    private val span: (LazyGridItemSpanScope, Movie) -> GridItemSpan,
    private val items: List<Movie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be valid for items, so the grid's item count must match this list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
