package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Movie

/**
 * The index is still checked against items, so an out-of-range index throws.
 */
private class CatalogContentType(
    private val items: List<Movie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; every item shares the same (null) content type.
        items[index]
        return null
    }
}
