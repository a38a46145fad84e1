/*
 * Adapts a key function that takes index and item into an index-only key lambda for lazy lists.
 */
package cn.ixvalia.nikap.ui.home

internal class TodayUpdatesKey(
    private val key: (Int, TodayUpdate) -> Any,
    private val items: List<TodayUpdate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
