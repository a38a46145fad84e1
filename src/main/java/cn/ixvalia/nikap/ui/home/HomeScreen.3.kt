package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.iosGlass
import cn.ixvalia.nikap.ui.tap
import java.util.Calendar

@Composable
private fun SearchCapsule(modifier: Modifier, barHeight: Dp, onSearch: () -> Unit, c: CinemaColors) {
    Box(
        modifier.fillMaxWidth().height(barHeight).iosGlass(CircleShape, interactive = true).tap(onSearch)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            tr("ئىزدەش"),
            color = c.foreground,
            fontSize = IosText.subheadline,
            maxLines = 1,
        )
        // The icon is pinned to the start edge while the label stays centred across the whole
        // capsule.
        Icon(
            NikapIcons.magnifyingglass,
            contentDescription = null,
            tint = c.foreground,
            modifier = Modifier.align(Alignment.CenterStart).size(17.dp),
        )
    }
}

// Check-in button: a calendar icon showing today's date above a short label.
@Composable
fun CheckInButton() {
    val slotW = 68.dp
    Column(
        modifier = Modifier.width(slotW).height(42.dp).tap { Nav.push { PlannerScreen() } },
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CalendarDayIcon(Cinema.colors.foreground)
        // A 22 dp icon, a 1 dp gap and an 11 sp line total about 34, which stays within the 42 dp
        // slot.
        Text(
            tr("يوقلىما"),
            color = Cinema.colors.foreground,
            fontSize = IosText.caption2,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

// Current day of month, re-read every minute so the date rolls over after midnight.
@Composable
private fun todayNumber(): Int {
    val initial = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    // The first value is read synchronously, so no placeholder day is shown. The loop is cancelled
    // when the icon leaves composition, and a new day appears at most one minute after midnight.
    val shownDay = produceState(initial) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            value = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        }
    }
    return shownDay.value
}

@Composable
fun CalendarDayIcon(color: androidx.compose.ui.graphics.Color, size: Dp = 22.dp) {
    val day = todayNumber()
    val textMeasurer = rememberTextMeasurer()
    Canvas(Modifier.size(size)) {
        // Coordinates are laid out on a 104×104 grid and scaled to the canvas.
        val sc = this.size.width / 104f
        // Maps grid units to pixels. A 52 px canvas gives sc = 0.5, so p(52, 65) is (26, 32.5).
        fun p(x: Float, y: Float) = Offset(x * sc, y * sc)
        // Header band and page outline.
        drawRect(color = color, topLeft = p(19.5f, 18.5f), size = Size(65f * sc, 18.5f * sc))
        // The outline runs from row 6.5 to 93 and encloses the filled header band.
        drawRect(color = color, topLeft = p(19.5f, 6.5f), size = Size(65f * sc, 86.5f * sc),
            style = Stroke(width = 0.85f * sc))
        // The text measurer ignores canvas scaling, so the font size is scaled by hand.
        val dayLayout = textMeasurer.measure(
            text = day.toString(),
            style = TextStyle(
                fontSize = (21.5f * sc).sp,
                color = color,
                fontWeight = FontWeight.Medium,
            ),
        )
        // Day number centred in the page body below the header.
        drawText(
            dayLayout,
            topLeft = Offset(52f * sc - dayLayout.size.width / 2f, 65f * sc - dayLayout.size.height / 2f),
        )
    }
}
