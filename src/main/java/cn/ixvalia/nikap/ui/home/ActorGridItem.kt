/*
 * Builds a lazy-grid item lambda that renders the actor at the given index as a tappable column: a
 * rounded square avatar above a one-line bold name. Tapping anywhere in the column calls
 * openActorWorks with that actor. The index must be within items, or the lookup throws.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

/** 单个演员格:方形头像 + 居中姓名(整格可点) */
fun ActorGridItem(items: List<Actor>, c: CinemaColors): @Composable LazyGridItemScope.(Int) -> Unit = { i ->
    val a = items[i]
    Column(Modifier.tap { openActorWorks(a) }, verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        // aspectRatio(1f) makes the height equal to the cell width, and clip and border use the
        // same 14dp shape so the avatar and its faint outline share corners.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp))
                .border(0.5.dp, c.ink.copy(alpha = 0.06f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The poster fills the clipped box, so the avatar is cut to the rounded square.
            Poster(a.avatar, Modifier.fillMaxSize())
        }
        // Long names are cut to one ellipsized line.
        Text(a.name, color = c.foreground, fontSize = IosText.caption, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
