/*
 * Turns a per-item key lambda into an index-based key lookup.
 */
package cn.ixvalia.nikap.ui.notices

private class NoticesScreenKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
