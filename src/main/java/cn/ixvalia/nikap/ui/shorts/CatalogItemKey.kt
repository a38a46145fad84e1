/*
 * Turns a per-movie key function into the per-index form by looking up items[index].
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Movie

private class CatalogItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Movie>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
