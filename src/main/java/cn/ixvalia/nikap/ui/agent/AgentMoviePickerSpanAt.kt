/*
 * Adapts a per-movie span function to the index-based form a lazy grid span callback takes,
 * passing the scope through and reading the movie from items.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import cn.ixvalia.nikap.core.Movie

internal class AgentMoviePickerSpanAt(private val span: (LazyGridItemSpanScope, Movie) -> GridItemSpan,
                                      private val items: List<Movie>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
