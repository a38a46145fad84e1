/*
 * Turns an index into a key by applying key to the comment at that index.
 */
package cn.ixvalia.nikap.ui.mycomments

private class MyCommentsKeyByIndex(
    private val key: (MyComment) -> Any,
    private val items: List<MyComment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
