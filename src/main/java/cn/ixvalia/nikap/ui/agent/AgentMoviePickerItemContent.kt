/*
 * Draws one grid cell as a MovieCard for items[index] that pushes AgentMoviePromoteScreen for that
 * movie when clicked.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.MovieCard
import cn.ixvalia.nikap.ui.Nav

@Composable
internal fun LazyGridItemScope.AgentMoviePickerItemContent(items: List<Movie>, index: Int) {
    val movie = items[index]
    // Keyed on movie, so the lambda is reused across recompositions while the cell shows the same
    // movie.
    val onClick = remember(movie) { { Nav.push { AgentMoviePromoteScreen(movie) } } }
    MovieCard(movie, onClick = onClick)
}
