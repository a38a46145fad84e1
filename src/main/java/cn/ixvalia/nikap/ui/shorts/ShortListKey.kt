/*
 * Maps a list index to the result of key for the item there, which may be null.
 */
package cn.ixvalia.nikap.ui.shorts

private class ShortListKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
