package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema

// Count badge pinned to the top right corner of a home shortcut.
@Composable
private fun BoxScope.HomeShortcutsBadge(count: Int) {
    // Absolute alignment and offset keep the badge top right in right-to-left layouts as well.
    CountBadge(
        count = count,
        modifier = androidx.compose.ui.Modifier
            .align(AbsoluteAlignment.TopRight)
            .absoluteOffset(x = 7.dp, y = (-7).dp)
    )
}

@Composable
fun TodayShortcutIcon(size: Dp) {
    val today = todayNumber()
    val topBar = Color(0xFF1A8C66)
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()

    val iconMod = androidx.compose.ui.Modifier
        .size(size)
    Canvas(modifier = iconMod) {
        // Background gradient
        val w = this.size.width
        val radius = w * 0.24f
        val bgBrush = Brush.verticalGradient(
            colors = listOf(Color(0xFF66DEB0), Color(0xFF29AB7D))
        )
        drawRoundRect(
            brush = bgBrush,
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius)
        )

        // Sheet
        val pad = (w - w * 0.62f) / 2f
        val sheetW = w * 0.62f
        val barH = w * 0.17f
        val cr = w * 0.11f
        val shadowOff = 1.5f * density
        // The shadow is drawn first, shifted 1.5 dp down, so only its lower edge shows past the
        // sheet.
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.1f),
            topLeft = androidx.compose.ui.geometry.Offset(pad, pad + shadowOff),
            size = androidx.compose.ui.geometry.Size(sheetW, sheetW),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(cr)
        )
        val path = androidx.compose.ui.graphics.Path()
        path.addRoundRect(androidx.compose.ui.geometry.RoundRect(
            left = pad,
            top = pad,
            right = pad + sheetW,
            bottom = pad + sheetW,
            radiusX = cr,
            radiusY = cr
        ))
        // The bar is a plain rect clipped to the sheet, so its top corners follow the sheet's
        // rounding while its lower edge stays square.
        clipPath(path) {
            drawRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(pad, pad), size = androidx.compose.ui.geometry.Size(sheetW, sheetW))
            drawRect(topBar, topLeft = androidx.compose.ui.geometry.Offset(pad, pad), size = androidx.compose.ui.geometry.Size(sheetW, barH))
        }

        // Day number centred below the bar
        val numSp = (w * 0.36f) / density / fontScale
        // The pixel target w * 0.36 is divided by density and fontScale, so the digits keep the
        // same share of the icon at any user font scale. For example, w = 96 px, density 2 and
        // fontScale 1.5 give 11.52 sp, which renders back to 34.56 px.
        val numStyle = androidx.compose.ui.text.TextStyle(
            color = topBar,
            fontSize = numSp.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Default
        )
        val layout = measurer.measure(today.toString(), numStyle)
        val tX = (w - layout.size.width) / 2f
        // Centres the number in the white area under the bar, whose height is sheetW - barH.
        val tY = pad + barH + (pad + sheetW - pad - barH - layout.size.height) / 2f
        drawText(layout, topLeft = androidx.compose.ui.geometry.Offset(tX, tY))

        // Rings
        val ringW = w * 0.055f
        val ringH = w * 0.12f
        val rTop = pad - w * 0.045f
        // Rings sit radius / 2 either side of the centre. rTop starts above the sheet, so the
        // rings poke over its top edge.
        listOf(w / 2f - radius / 2f - ringW, w / 2f + radius / 2f).forEach { x ->
            drawRoundRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(x, rTop), size = androidx.compose.ui.geometry.Size(ringW, ringH), cornerRadius = androidx.compose.ui.geometry.CornerRadius(ringW / 2f))
            // The outline is drawn over the white fill, so it must follow it.
            drawRoundRect(topBar, topLeft = androidx.compose.ui.geometry.Offset(x, rTop), size = androidx.compose.ui.geometry.Size(ringW, ringH), cornerRadius = androidx.compose.ui.geometry.CornerRadius(ringW / 2f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 0.8f * density))
        }
    }
}

@Composable
fun CountBadge(count: Int, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    // The 18 dp minimums keep one digit round. Wider text stretches the circle shape into a pill.
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .heightIn(min = 18.dp)
            .widthIn(min = 18.dp)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(color = Color(0xFFFF3B30))
            .border(width = 1.5.dp, color = Cinema.colors.background, shape = androidx.compose.foundation.shape.CircleShape)
            .padding(horizontal = 5.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        androidx.compose.material3.Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            maxLines = 1,
            style = TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Default)
        )
    }
}
