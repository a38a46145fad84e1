package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import cn.ixvalia.nikap.ui.shorts.ShortEpisode

/**
 * One cell in the episode grid.
 */
private class EpisodeGridItem(
    private val items: List<ShortEpisode>,
    private val selection: String?,
    private val side: Dp,
    private val dark: Boolean,
    private val onPick: (ShortEpisode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val ep = items[i]
        // The click lambda is remembered per onPick and episode, so recomposition hands the tile
        // the same instance while neither changes.
        EpisodeTile(
            ep = ep,
            index = i,
            current = ep.id == selection,
            side = side,
            dark = dark,
            onClick = remember(onPick, ep) { { onPick(ep) } },
        )
    }
}
