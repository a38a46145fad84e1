/*
 * Maps a list index to a key by applying the item-based key function.
 */
package cn.ixvalia.nikap.ui.hot

class MorePageItemKey(private val key: (HotItem) -> Any, private val items: List<HotItem>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
