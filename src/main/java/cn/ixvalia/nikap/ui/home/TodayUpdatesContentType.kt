/*
 * Supplies a content-type lambda for list items that returns null for every index.
 */
package cn.ixvalia.nikap.ui.home

internal class TodayUpdatesContentType(private val items: List<TodayUpdate>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
