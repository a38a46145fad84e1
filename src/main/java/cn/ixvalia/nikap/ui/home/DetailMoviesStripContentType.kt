/*
 * Maps each index of the movie strip to a null content type, so every movie item counts as one
 * kind.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

/** 详情页电影横条的 itemsIndexed 默认 contentType：总是 null。 */
class DetailMoviesStripContentType(
    private val items: List<Movie>,
) : (Int) -> Any? {
    @Suppress("UNUSED_VARIABLE")
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
