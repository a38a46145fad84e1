/*
 * Adapts an index-and-item key function into an index-only lookup over a fixed list.
 */
package cn.ixvalia.nikap.ui.search

internal class IndexedItemKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
