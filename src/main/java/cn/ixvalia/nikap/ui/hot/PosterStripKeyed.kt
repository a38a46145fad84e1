package cn.ixvalia.nikap.ui.hot

// Key wrapper: passes each index and its item to [key].
internal class PosterStripKeyed(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The key sees both the index and the item at that index.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
