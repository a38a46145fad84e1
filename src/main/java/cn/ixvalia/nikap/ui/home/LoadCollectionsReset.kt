/*
 * Starts a collection load from scratch by passing every state holder to loadCollections with
 * reset = true. The scrolling path in CollectionItemsContent uses reset = false to fetch the next
 * page instead.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 以 reset = true 调用加载。 */
suspend fun loadCollectionsReset(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    items: MutableState<List<MovieCollection>>,
    hasMore: MutableState<Boolean>,
) {
    loadCollections(loading, error, page, items, hasMore, reset = true)
}
