/*
 * Adapts a span rule that decides per movie into the per-index lookup the grid asks for.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import cn.ixvalia.nikap.core.Movie

private class CatalogItemSpan(
    private val span: (Movie) -> StaggeredGridItemSpan,
    private val items: List<Movie>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
