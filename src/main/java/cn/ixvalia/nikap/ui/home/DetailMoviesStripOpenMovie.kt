/*
 * Wraps one movie as a no-argument action that opens it through Nav.openMovie.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Nav

/** 详情页电影横条：通过 Nav.openMovie 打开该电影。 */
class DetailMoviesStripOpenMovie(
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() = Nav.openMovie(movie)
}
