/*
 * Pairs a movie with an episode number and an episode total.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Movie

data class ShortResume(
    val movie: Movie,
    val episode: Int,
    val total: Int
)
