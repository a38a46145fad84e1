package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Movie

/** Resolves the content type of the movie at the given index through the content type function. */
internal class ShortListContentType(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>,
) : (Int) -> Any? {
    /**
     * Throws if the index falls outside items; the grid must use this list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
