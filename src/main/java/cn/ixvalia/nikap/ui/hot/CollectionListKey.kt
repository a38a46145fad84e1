/*
 * Builds each row's list key by passing the index and item to key.
 */
package cn.ixvalia.nikap.ui.hot

private class CollectionListKey(
    private val key: (Int, HotItem) -> Any,
    private val items: List<HotItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
