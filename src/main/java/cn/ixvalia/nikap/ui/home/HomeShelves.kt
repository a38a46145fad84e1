package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.moreLinkScreenInset
import cn.ixvalia.nikap.ui.UyghurFont

// 推荐展示卡片：火焰标识 + 标题行，下方为横向海报滚动条。
@Composable
fun HomeRecommendShowcase(
    movies: List<Movie>,
    modifier: Modifier = Modifier,
) {
    val voice = Cinema.colors
    val cardShape = RoundedCornerShape(22.dp)
    Column(
        modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(cardShape)
            // 暗黑：主题色渐变底纹；浅色沿用纯面板。
            .then(
                if (voice.dark) Modifier.drawBehind {
                    // This is drawn after the clip, so the gradient and rings stay inside the
                    // rounded corners.
                    darkCardBackground(voice.accent, voice.panel, voice.ink)
                } else Modifier.background(voice.panel)
            )
            .border(
                0.8.dp,
                if (voice.dark) voice.accent.copy(alpha = 0.22f) else voice.ink.copy(alpha = 0.06f),
                cardShape,
            )
            .padding(top = 10.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 标题行：左侧火焰标识 + 标题，右侧留白。
        // 右侧内缩取更多链接的屏边内缩再减去 12dp。
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, end = moreLinkScreenInset - 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlameBadge()
            // 暗黑：纵向渐变（上浅蓝、下主题色）；浅色保留黑字。
            val titleBrush = if (voice.dark)
                // Both branches give a Brush so one TextStyle serves either theme. The light one
                // is flat black.
                Brush.verticalGradient(listOf(Color(0xFFB8DBFF), voice.accent))
            else
                Brush.verticalGradient(listOf(Color.Black, Color.Black))
            Text(
                tr("تەۋسىيە كىنولار"),
                style = TextStyle(brush = titleBrush, fontFamily = UyghurFont),
                fontSize = IosText.title3,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
        }
        // 由可用宽度算出海报宽度，再交给海报滚动条。
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val edge = 12.dp
            val gap = 8.dp
            // 4.55 posters fit across the width, so the fifth is cut off partway, which shows that
            // the row scrolls.
            val step = 4.55f
            // step·poster + (step−1)·gap = maxWidth − 2·edge → poster = (maxWidth − 2·edge − 3.55·gap) / 4.55
            val poster = (maxWidth - 2f * edge - gap * (step - 1f)) / step
            RecommendPosterScroller(movies, poster, gap, edge, maxWidth)
        }
    }
}

/**
 * The layers are drawn in order: diagonal gradient, rings, then the corner glow on top.
 */
private fun DrawScope.darkCardBackground(accent: Color, panel: Color, ink: Color) {
    // 斜向主题色渐变铺底。
    drawRect(
        Brush.linearGradient(
            listOf(accent.copy(alpha = 0.32f), panel.copy(alpha = 0.9f), accent.copy(alpha = 0.18f)),
            start = Offset(size.width, 0f),
            end = Offset(0f, size.height),
        ),
    )
    // 以左下角附近为圆心的同心椭圆细描边，透明度直接放进颜色。
    val n = 35
    // The stroke width is in pixels, so multiplying by density keeps it at 0.7dp on any screen.
    val stroke = Stroke(width = 0.7f * density)
    for (i in 1 until n) {
        // Rings grow by 16dp each, scaled to pixels. Since i runs from 1 to 34, the largest ring
        // has ry 544dp and rx 734.4dp.
        val seed = (i * 16f) * density
        // rx、ry 为椭圆的横、纵半轴。
        val rx = seed * 1.35f
        val ry = seed
        // The centre sits at 5% width and 105% height, just below the card.
        drawOval(
            color = ink.copy(alpha = 0.045f),
            topLeft = Offset(size.width * 0.05f - rx, size.height * 1.05f - ry),
            size = Size(rx * 2f, ry * 2f),
            style = stroke,
        )
    }
    // 右上角主题色光晕。
    drawRect(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.35f), Color.Transparent),
            center = Offset(size.width, 0f),
            radius = 220f * density,
        ),
    )
}
