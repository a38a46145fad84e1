/*
 * Converts a span function taking an item into one taking an index, reading items on every call.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun rememberBrowseEntrySpans(span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, items: List<Any?>): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, i -> span(scope, items[i]) }
