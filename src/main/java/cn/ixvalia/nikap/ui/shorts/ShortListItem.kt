package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.MovieCard

/** Grid cell showing the movie at the given index as a card that opens it on click. */
@Composable
internal fun LazyGridItemScope.ShortListItem(items: List<Movie>, gridIndex: Int) {
    val movie = items[gridIndex]
    // Keyed on movie, so the click action is rebuilt only when another movie lands here.
    val openMovie = remember(movie) { OpenShortDramaAction(movie) }
    MovieCard(movie, onClick = openMovie)
}
