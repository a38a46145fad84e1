/*
 * Turns a per-item key function into a lookup by index over a fixed list, so an index outside the
 * list throws.
 */
package cn.ixvalia.nikap.ui.comments

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
