/*
 * Turns an item-based key function into an index-based one over items.
 */
package cn.ixvalia.nikap.ui.home

// 按索引取列表项，再交给 key 函数。

class ActorItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
