/*
 * Maps a grid index to a key by applying key to items at that index.
 */
package cn.ixvalia.nikap.ui.home

internal class PosterGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
