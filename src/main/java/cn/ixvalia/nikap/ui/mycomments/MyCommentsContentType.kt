/*
 * Adapts an item-based contentType function to lookup by index over items.
 */
package cn.ixvalia.nikap.ui.mycomments

private class MyCommentsContentType(
    private val contentType: (MyComment) -> Any?,
    private val items: List<MyComment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
