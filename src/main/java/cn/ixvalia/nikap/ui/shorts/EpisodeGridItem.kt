/*
 * Renders one grid cell per index by looking up its episode, marking it current when its id equals
 * currentId, and passing taps to select.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EpisodeGridItem(
    private val items: List<ShortEpisode>,
    private val currentId: String,
    private val select: (ShortEpisode) -> Unit
) {
    @Composable
    fun Content(scope: LazyGridItemScope, i: Int) {
        val ep = items[i]
        val isCurrent = ep.id == currentId
        EpisodeCell(i, ep, isCurrent) { select(ep) }
    }
}
