/*
 * Draws one cell of a lazy poster grid by taking the movie at the given index and showing it as a
 * card with fixed image and fallback aspect ratios.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.MovieCard

internal class PosterGridItemContent(private val items: List<Movie>) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = items[index]
        MovieCard(
            movie = movie,
            imageAspectRatio = 0.77f,
            fallbackAspectRatio = 1.1f
        )
    }
}
