/*
 * Turns an item-based key function into an index lookup over a list.
 */
package cn.ixvalia.nikap.ui.search

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
