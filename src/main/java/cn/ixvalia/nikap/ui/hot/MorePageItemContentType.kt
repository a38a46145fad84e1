/*
 * Adapts an item-based content-type function to the index-based form a lazy list uses.
 */
package cn.ixvalia.nikap.ui.hot

class MorePageItemContentType(private val contentType: (HotItem) -> Any?, private val items: List<HotItem>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
