/*
 * Draws one staggered-grid cell. It looks up the movie at the given index and renders it as a
 * WaterfallCard, with the layout direction set to the stored appDirection instead of the one
 * inherited from the grid.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import cn.ixvalia.nikap.core.Movie

private class CatalogItemContent(
    private val items: List<Movie>,
    private val appDirection: LayoutDirection
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val movie = items[index]
        // This override applies only inside the card, so its content follows appDirection even
        // when the surrounding grid uses the other direction.
        CompositionLocalProvider(LocalLayoutDirection provides appDirection) {
            WaterfallCard(movie)
        }
    }
}
