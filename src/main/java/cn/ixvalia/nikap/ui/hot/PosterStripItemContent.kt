/*
 * Draws one poster of the hot filmstrip from an item's movie image. Its size, shadow and border
 * follow whether its index is the selected one. Taps go to onPick through a PosterStripPick.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

// One filmstrip poster: the selected one springs to 80x108dp with a deeper
// shadow and an ink border.
internal class PosterStripItemContent(
    private val items: List<HotItem>,
    private val selected: Int,
    private val c: CinemaColors,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes straight into items, so i must lie within 0 until items.size.
        val item = items[i]
        // If selected matches no index, every poster stays at the resting 58x78dp.
        val active = i == selected
        // Both sizes share one spring with a damping ratio below 1, so a changed selection grows
        // the new poster and shrinks the old one together with a slight overshoot.
        val posterWidth by animateDpAsState(if (active) 80.dp else 58.dp, spring(dampingRatio = 0.82f), label = "w")
        val posterHeight by animateDpAsState(if (active) 108.dp else 78.dp, spring(dampingRatio = 0.82f), label = "h")
        val shape = RoundedCornerShape(5.dp)
        // Shadow comes before clip so it draws outside the rounded bounds. The tap handler is
        // remembered on onPick and i, so a new PosterStripPick is built only when either changes.
        Poster(
            item.movie.image,
            modifier = Modifier
                .size(posterWidth, posterHeight)
                .shadow(if (active) 6.dp else 3.5.dp, shape)
                .clip(shape)
                .border(1.5.dp, if (active) c.ink.copy(0.8f) else Color.Transparent, shape)
                .tap(remember(onPick, i) { PosterStripPick(onPick, i) }),
        )
    }
}
