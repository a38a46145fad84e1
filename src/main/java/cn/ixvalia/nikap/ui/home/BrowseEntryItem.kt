/*
 * Builds the grid cell renderer for mixed entries, which draws a collection poster or a movie card
 * at the same 0.77 ratio and padding.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.MovieCard

private fun rememberBrowseEntryItem(items: List<Any?>): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val entry = items[index] as GridEntry
    when {
        // A collection wins when present; otherwise movie must be non-null or the !! throws.
        entry.collection != null -> CollectionPosterCell(entry.collection, 0.77f, Modifier.padding(bottom = 22.dp))
        else -> MovieCard(entry.movie!!, Modifier.padding(bottom = 22.dp), 0.77f)
    }
}
