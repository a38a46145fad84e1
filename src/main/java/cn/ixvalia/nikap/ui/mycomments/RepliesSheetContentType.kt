/*
 * Maps every in-range index of items to a null content type.
 */
package cn.ixvalia.nikap.ui.mycomments

private class RepliesSheetContentType(
    private val items: List<RepliesItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
