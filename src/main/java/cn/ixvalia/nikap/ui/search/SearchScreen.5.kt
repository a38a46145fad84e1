package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap

// Rank card: shows one ranked hot item with its poster, heat, title and detail.
@Composable
private fun RankCard(rank: Int, item: HotItem) {
    val colors = Cinema.colors
    val m = item.movie
    // top three carry a red / orange / gold badge, the rest a translucent black
    val medal = when (rank) { 1 -> Color(0xFFFF5445); 2 -> Color(0xFFFF8C33); 3 -> Color(0xFFF2B326); else -> Color.Black.copy(alpha = 0.55f) }
    // A tap anywhere on the card opens the movie, not the hot item.
    Column(Modifier.tap { Nav.openMovie(m) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // poster with the heat overlaid on the bottom edge and the rank badge in the top corner
        Box(Modifier.fillMaxWidth().aspectRatio(0.72f).clip(RoundedCornerShape(10.dp))) {
            // The box height is width / 0.72, so a 72dp-wide card gets a 100dp-tall poster.
            Poster(m.image, Modifier.fillMaxSize())
            // Declared after the poster so it draws on top of it. The 18dp top padding lets the
            // gradient fade in above the heat text, so the white text sits on the darker end.
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.70f))))
                    .padding(start = 8.dp, end = 8.dp, top = 18.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative only; the heat text beside it carries the meaning.
                Icon(NikapIcons.flame, contentDescription = null, tint = Color.White, modifier = Modifier.size(13.dp))
                Text(item.heat, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFamily = FontFamily.Default))
            }
            // Declared last so the badge draws above the poster and gradient. The 24dp minimums
            // keep a one-digit rank square; longer numbers widen it.
            Box(
                Modifier.align(Alignment.TopStart).heightIn(min = 24.dp).widthIn(min = 24.dp)
                    .clip(RoundedCornerShape(8.dp)).background(medal),
                contentAlignment = Alignment.Center,
            ) {
                Text(rank.toString(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black, style = TextStyle(fontStyle = FontStyle.Italic, fontFamily = FontFamily.Default))
            }
        }
        Text(m.title, color = colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        // When detail is empty no line is reserved, so cards in a row can differ in height.
        // Without an overflow setting, long text is clipped, not ellipsized.
        if (item.detail.isNotEmpty()) Text(item.detail, color = systemSecondary, fontSize = IosText.caption, maxLines = 1)
    }
}
