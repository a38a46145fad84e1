/*
 * Maps a grid index to a content type by applying contentType to that list item.
 */
package cn.ixvalia.nikap.ui.home

private class PosterGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
