/*
 * Turns an item-based contentType function into an index-based one over items.
 */
package cn.ixvalia.nikap.ui.home

// 按索引取列表项，再交给 contentType 函数。
class ActorItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
