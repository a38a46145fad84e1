/*
 * Turns a per-item content-type function into a lookup by index over a fixed list, so an index
 * outside the list throws.
 */
package cn.ixvalia.nikap.ui.comments

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
