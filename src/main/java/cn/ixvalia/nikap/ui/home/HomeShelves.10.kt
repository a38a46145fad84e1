package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.MoreLink
import cn.ixvalia.nikap.ui.moreLinkScreenInset
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.cinemaShadow
import cn.ixvalia.nikap.ui.UyghurFont

// Short-drama shelf body: a gradient panel with a title, a "more" link and a
// horizontally scrolling row of cards.
@Composable
internal fun BoxWithConstraintsScope.HomeShortDramaContent(
    shape: RoundedCornerShape,
    colors: CinemaColors,
    list: List<Movie>,
) {
    // 列表左右各一截 16dp 边白。
    val scrollEdgePad = 16.dp
    // Gap goes only between cards, not after the last one.
    val cardGap = 12.dp
    // 卡片固定同宽，约 3.5 张同屏可见。
    val cardWidth = (((maxWidth + 24.dp).value - 24f - 16f - 36f) / 3.5f).toInt().dp
    val lift = 16.dp
    // Shadow comes before clip so it falls outside the clipped shape; clip precedes the
    // backgrounds so they follow the rounded corners, and the border, drawn last, sits on top.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(lift, shape, ambientColor = cinemaShadow(.55f), spotColor = cinemaShadow(.55f))
            .clip(shape)
            .background(Brush.linearGradient(
                listOf(colors.accent.copy(alpha = .18f), colors.panel.copy(alpha = .9f), colors.accent.copy(alpha = .08f))))
            .background(colors.background.copy(alpha = 0f))
            .drawBehind {
                // Draws 21 hairlines, 0 through 20 inclusive, so both the top and bottom edges get
                // one; each line is 0.5dp converted to pixels.
                for (i in 0..20) { val y = i * size.height / 20f
                    drawLine(colors.ink.copy(alpha = .025f), Offset(0f, y), Offset(size.width, y), .5f * density) }
                // A white sheen over the top 44dp, fading to transparent.
                drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = .07f), Color.Transparent),
                    endY = 44f * density), size = Size(size.width, 44f * density))
            }
            .border(1.dp, Brush.verticalGradient(
                listOf(Color.White.copy(alpha = .28f), colors.accent.copy(alpha = .25f),
                    Color.Black.copy(alpha = if (colors.dark) .45f else .12f))), shape)
    ) {
        // 标题与「更多」。
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 18.dp,
                    end = moreLinkScreenInset - 12.dp,
                    bottom = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Light mode uses two identical black stops, so the title renders as solid black.
            Text(tr("خەتلىك فىلىملەر"), fontSize = IosText.title3, fontWeight = FontWeight.Bold, maxLines = 1, style = TextStyle(
                brush = if (colors.dark) Brush.horizontalGradient(listOf(Color(0xFFB8DBFF), colors.accent))
                    else Brush.horizontalGradient(listOf(Color.Black, Color.Black)), fontFamily = UyghurFont))
            // The weighted spacer takes the leftover width, pushing the "more" link to the end.
            Spacer(Modifier.weight(1f).width(8.dp))
            MoreLink { Nav.push { ShortDramaAllPage() } }
        }
        // 横向滚动的卡片列表，最多 10 张，顶对齐。
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = scrollEdgePad, top = 0.dp, end = scrollEdgePad, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows at most the first 10 items; with an empty list the row is empty but the panel
            // and header still draw.
            list.take(10).forEachIndexed { i, m ->
                ShortDramaCard(m, i, cardWidth)
            }
        }
    }
}
