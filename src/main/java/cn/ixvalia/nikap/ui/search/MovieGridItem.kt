/*
 * Renders one lazy grid cell as a movie card for the item at the given index.
 */
package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.MovieCard

@Composable
private fun MovieGridItem(
    items: List<Any>,
    scope: LazyGridItemScope,
    index: Int,
) {
    // The cast throws if the item at this index is not a Movie.
    MovieCard(items[index] as Movie, Modifier, 1f)
}
