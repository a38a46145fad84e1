package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.tap

// Row of genre shortcut cards; tapping one pushes a short list filtered by the card's params.
@Composable private fun GenreRow() {
    data class Entry(val title: String, val icon: ImageVector, val tint: List<Color>, val params: Map<String, String>)
    // Every entry sends "type" = "2", and the last two add a "sort" key. The map goes to
    // ShortListPage unchanged.
    val entries = listOf(
        Entry(tr("سۈزگۈچ"), FeedIcons.filterCircle, listOf(Color(0xFFB58CFF), Color(0xFF8C5CED)), mapOf("type" to "2")),
        Entry(tr("تىزىملىك"), NikapIcons.flame, listOf(Color(0xFFFF9E66), Color(0xFFF06633)), mapOf("type" to "2", "sort" to "hot")),
        Entry(tr("يېڭى دراما"), FeedIcons.playRectangle, listOf(Color(0xFF4DD6CC), Color(0xFF1AADB3)), mapOf("type" to "2", "sort" to "updated")),
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        /**
         * Each card takes weight 1f, so the three cards split the width equally after the two 10dp
         * gaps. On a 360dp row, each card is (360 − 20) / 3 ≈ 113dp wide, whatever its title
         * length.
         */
        entries.forEach { e ->
            Row(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Cinema.colors.panel)
                    .tap { Nav.push { ShortListPage(e.title, e.params) } }.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tint holds two colors, and a linear gradient needs at least two.
                Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(Brush.linearGradient(e.tint)), contentAlignment = Alignment.Center) {
                    // There is no content description because the title text beside the icon
                    // carries the meaning.
                    Icon(e.icon, null, Modifier.size(18.dp), tint = Color.White)
                }
                // A single line with an ellipsis keeps a long translated title from making its
                // card taller than the others.
                Text(e.title, color = Cinema.colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
