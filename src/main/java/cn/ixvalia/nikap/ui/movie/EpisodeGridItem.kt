/*
 * Draws the episode grid's square cells and finds the episode after a given one. EpisodeGridItem
 * holds the list, the selected id, the cell size, the theme flag and the pick callback. For each
 * grid index it builds an EpisodeTile and marks the tile whose id equals the selection.
 * nextEpisode matches by id in the same kind of list.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import cn.ixvalia.nikap.ui.shorts.ShortEpisode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.tap

/**
 * One cell in the episode grid.
 */
internal class EpisodeGridItem(
    private val items: List<ShortEpisode>,
    private val selection: String?,
    private val side: Dp,
    private val dark: Boolean,
    private val onPick: (ShortEpisode) -> Unit,
) {
    /**
     * Called once per grid cell with that cell's index. The index must lie within items, or the
     * lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val ep = items[i]
        // A null selection matches no tile. The remembered lambda stays the same across
        // recompositions while onPick and ep are unchanged, so the tile gets a stable onClick.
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

/**
 * Square episode button: its number, highlighted when playing, a lock when it needs purchase,
 * dimmed and untappable when not available. [dark] draws it for the black player panel.
 */
@Composable
internal fun EpisodeTile(ep: ShortEpisode, index: Int, current: Boolean, side: Dp, dark: Boolean, onClick: () -> Unit) {
    val c = Cinema.colors
    // White on the dark player panel, otherwise the theme ink. It colours the label and the 8%
    // background tint.
    val ink = if (dark) Color.White else c.ink
    // Unavailable tiles draw at 35% opacity and get no tap handler. The current tile takes the
    // accent background.
    Box(
        Modifier.size(side).alpha(if (ep.available) 1f else 0.35f)
            .clip(RoundedCornerShape(10.dp))
            .background(if (current) c.accent else ink.copy(alpha = 0.08f))
            .let { if (ep.available) it.tap(onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        // Falls back to the 1-based position when number is empty, e.g. index 4 shows 5.
        Text(
            ep.number.ifEmpty { "${index + 1}" },
            color = if (current) Color.White else ink,
            fontSize = DetailFont.body.sp,
            fontWeight = if (current) FontWeight.Bold else FontWeight.Medium,
        )
        // The lock shows only on available tiles that cannot play, and never on the current one.
        if (ep.available && !ep.canPlay && !current) {
            Icon(NikapIcons.lockFill, null, Modifier.align(Alignment.TopEnd).padding(4.dp).size(9.dp), tint = c.accent)
        }
        if (ep.isNew) Text("NEW", Modifier.align(Alignment.TopStart).padding(3.dp), color = Color(0xFFFF3B5C), fontSize = 7.sp, fontWeight = FontWeight.Black)
    }
}

/** The episode after [current] that can be opened (auto-advance and the next button), or null. */
internal fun nextEpisode(list: List<ShortEpisode>, current: ShortEpisode?): ShortEpisode? {
    val i = list.indexOfFirst { it.id == current?.id }
    // Searches only after the current index and does not wrap. For [A, B unavailable, C] with
    // current A it returns C. A null or missing current gives -1 and so null.
    return if (i < 0) null else list.drop(i + 1).firstOrNull { it.available }
}
