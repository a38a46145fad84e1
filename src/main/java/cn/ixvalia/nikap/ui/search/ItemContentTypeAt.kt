/*
 * Turns an item-based content type function into an index lookup over a list.
 */
package cn.ixvalia.nikap.ui.search

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
