package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.iosGlass
import cn.ixvalia.nikap.ui.tap

private fun DrawScope.calendarDayIcon(color: Color, measurer: TextMeasurer, day: Int) {
    // 日历底座：圆角方框，只描边
    val corner = 5.dp.toPx()
    // The stroke is centred on the path, so the box is inset by half the stroke and its radius
    // shrunk by half. This keeps the outer edge inside the canvas with an outer corner radius of
    // 5dp.
    val stroke = 1.6.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2f, stroke / 2f),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(corner - stroke / 2f),
        style = Stroke(width = stroke),
    )
    val tab = 6.dp.toPx() // 标签高度（顶部内嵌区高度）
    // 标签：实心上半部，上沿两角为圆弧
    val tabPath = androidx.compose.ui.graphics.Path().apply {
        val w = size.width
        moveTo(0f, tab)
        lineTo(0f, corner)
        // A rect of twice the corner size gives an arc of radius `corner` from 180° to 270°,
        // matching the outline's top-left curve. The arc at 270° matches the top-right curve.
        arcTo(Rect(0f, 0f, corner * 2, corner * 2), 180f, 90f, false)
        lineTo(w - corner, 0f)
        arcTo(Rect(w - corner * 2, 0f, w, corner * 2), 270f, 90f, false)
        lineTo(w, tab)
        close()
    }
    drawPath(tabPath, color)
    // 日期数字与描边同色，在顶部 7dp 以下的区域内居中，再上移 1dp
    val text = day.toString()
    val measured = measurer.measure(
        text = text,
        style = TextStyle(color = color, fontSize = 12.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Default),
    )
    val tx = (size.width - measured.size.width) / 2f
    // The number is centred in the band below 7dp (the 6dp tab plus a 1dp gap). For example, a
    // 24dp icon with 16dp-tall text gives 7 + (24 − 7 − 16) / 2 − 1 = 6.5dp.
    val ty = 7.dp.toPx() + (size.height - 7.dp.toPx() - measured.size.height) / 2f - 1.dp.toPx()
    drawText(measured, topLeft = Offset(tx, ty))
}

/**
 * 玻璃分类条：整条一块玻璃胶囊。分类 >4 且未 fitAll 时整条可横向滑动，否则等宽分段铺满容器。
 */
@Composable
fun HomeGlassCategories(
    titles: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** 强制等宽分段铺满容器：>4 也不横滑。 */
    fitAll: Boolean = false,
    /** 紧凑模式。 */
    compact: Boolean = false,
) {
    val colors = Cinema.colors
    val selectedText = Color(if (colors.dark) 0xFF1BACFF else 0xFF007DF4)
    val unselectedText = Color(if (colors.dark) 0xFFF3F3F3 else 0xFF191919)
    val selectedFill = Color(if (colors.dark) 0xFF353535 else 0xFFE8E8E8)

    if (titles.size > 4 && !fitAll) {
        // >4：整条可横向滑动，高度固定 44dp。
        val scroll = rememberScrollState()
        Box(
            modifier
                .fillMaxWidth()
                .height(44.dp)
                .iosGlass(CircleShape, highlight = true),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 44dp bar minus 4dp padding on top and bottom leaves 36dp, the height of each
            // pill.
            Row(
                Modifier
                    .fillMaxHeight()
                    .horizontalScroll(scroll)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A selected index outside 0..lastIndex highlights no item.
                titles.forEachIndexed { i, t ->
                    val sel = i == selected
                    // This branch uses a translucent fill over the glass instead of selectedFill.
                    val fill = when {
                        sel && colors.dark -> Color.Black.copy(alpha = 0.32f)
                        sel -> Color.White.copy(alpha = 0.75f)
                        else -> Color.Transparent
                    }
                    Text(
                        t,
                        modifier = Modifier
                            .height(36.dp)
                            .clip(CircleShape)
                            .background(fill)
                            .then(
                                if (sel) Modifier.border(
                                    0.6.dp,
                                    colors.ink.copy(alpha = 0.08f),
                                    CircleShape,
                                )
                                else Modifier,
                            )
                            .tap { if (!sel) onSelect(i) }
                            .padding(horizontal = 14.dp)
                            .wrapCenter(),
                        color = if (sel) selectedText else unselectedText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // The early return keeps the scrolling bar from also drawing the equal-width layout below.
        return
    }

    // 等宽铺满：fitAll 时更高
    val catHeight = if (fitAll) 48.dp else 37.dp
    // Branch order matters: compact wins even with fitAll. This block is reached without fitAll
    // only when there are 4 or fewer titles.
    val catPadding = when {
        compact -> 14.5f
        !fitAll -> 14.1f
        titles.size <= 2 -> 14.934f
        titles.size <= 4 -> 18.471f
        else -> maxOf(18f, 136.3f / titles.size) * 0.6f
    }
    // 非紧凑且分类 >4（只在 fitAll 时走到这里）：分段较挤
    val crowded = !compact && titles.size > 4
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(catHeight)
            .iosGlass(CircleShape, highlight = true),
        propagateMinConstraints = false,
    ) {
        // 单段宽 = 容器内宽 / 分类数
        val slotDp = (maxWidth - 8.dp) / titles.size.coerceAtLeast(1)
        Row(
            Modifier.fillMaxSize().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            titles.forEachIndexed { i, t ->
                val sel = i == selected
                Box(
                    Modifier
                        .width(slotDp)
                        .height(catHeight - 8.dp)
                        .clip(CircleShape)
                        .background(if (sel) selectedFill else Color.Transparent)
                        .then(
                            if (sel) Modifier.border(0.6.dp, colors.ink.copy(alpha = 0.08f), CircleShape)
                            else Modifier,
                        )
                        .tap { if (!sel) onSelect(i) }
                        .padding(horizontal = if (crowded) 0.dp else catPadding.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        t,
                        color = if (sel) selectedText else unselectedText,
                        fontSize = if (compact) 13.sp else 14.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
