/*
 * Turns an item-based span function into an index-based one and passes the grid's span scope
 * through unchanged.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// 按索引取列表项，再交给 span 函数求跨度。

class ActorItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index past the end of items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
