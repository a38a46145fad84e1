/*
 * Builds a key from both the index and the replies item at that index.
 */
package cn.ixvalia.nikap.ui.mycomments

private class RepliesSheetKey(
    private val key: (Int, RepliesItem) -> Any,
    private val items: List<RepliesItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
