/*
 * Draws one collection card per list index and, when the last shown entry is composed while more
 * pages remain, starts loading the next page. The loading flag, error text, page counter, item
 * list and hasMore flag are caller-owned states passed unchanged to loadCollections with reset =
 * false.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 「电影系列」列表：itemsIndexed 的 itemContent；显示到最后一项且还有更多时加载下一页。 */
class CollectionItemsContent(
    private val items: List<MovieCollection>,
    private val shown: List<MovieCollection>,
    private val hasMore: MutableState<Boolean>,
    private val itemsState: MutableState<List<MovieCollection>>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        CollectionCard(c)
        // The card comes from items, but the trigger index is checked against shown: with 20 shown
        // entries, only i = 19 qualifies, and only while hasMore is true.
        if (i == shown.lastIndex && hasMore.value) {
            // 以列表大小为 key，列表增长后才会再次触发
            LaunchedEffect(itemsState.value.size) {
                loadCollections(loading, error, page, itemsState, hasMore, reset = false)
            }
        }
    }
}
