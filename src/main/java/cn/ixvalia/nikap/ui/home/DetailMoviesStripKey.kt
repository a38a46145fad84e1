/*
 * Lets a key function that needs both the index and the movie be called with only the index.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

/** 详情页电影横条的 itemsIndexed key（显式索引参数）。 */
class DetailMoviesStripKey(
    private val key: (Int, Movie) -> Any,
    private val items: List<Movie>,
) : (Int) -> Any {
    /**
     * The movie is fetched from items at that index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
