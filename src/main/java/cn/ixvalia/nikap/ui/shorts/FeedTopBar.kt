/*
 * Builds the top-bar pieces of the short-video feed in Compose: a segmented title control, glass
 * backgrounds, and helpers that force the dark palette or skip shadows in dark mode. FeedSegment
 * sizes every cell from the widest measured title and slides one pill by a fractional position.
 * The caller feeds that position and receives taps through onSelect. Colours follow
 * Cinema.colors.dark, which ForceDark can switch by providing BlackColors.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.BlackColors
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.LocalCinema
import cn.ixvalia.nikap.ui.UyghurFont
import cn.ixvalia.nikap.ui.iosGlass
import cn.ixvalia.nikap.ui.tap
import kotlin.math.abs

val FeedSegmentLift = 7.3.dp

/** Tanlangan segment matni rangi — qora temada ochroq ko'k. */
val SegmentBlue: Color
    /**
     * A getter rather than a stored value, so the colour is re-read on every composition and
     * follows the current dark flag.
     */
    @Composable get() = Color(if (Cinema.colors.dark) 0xFF1BACFF else 0xFF007EF5)

/** on bo'lsa content qat'iy qora temada chiziladi. */
@Composable
fun ForceDark(on: Boolean, content: @Composable () -> Unit) {
    // When on is false, content runs under the enclosing provider unchanged.
    if (on) CompositionLocalProvider(LocalCinema provides BlackColors, content)
    else content()
}

/** Qora temada soya qo'shilmaydi. */
@Composable
fun Modifier.glassShadow(shape: Shape): Modifier =
    if (Cinema.colors.dark) this
    else shadow(
        10.dp,
        shape,
        ambientColor = Color.Black.copy(alpha = 0.1f),
        spotColor = Color.Black.copy(alpha = 0.1f),
    )

/**
 * Segment kontrolkasi: har bir katak eni eng uzun sarlavha bo'yicha o'lchanadi
 * (kamida 69dp), tanlov polosasi position bo'yicha suriladi.
 */
@Composable
fun FeedSegment(
    titles: List<String>,
    position: Float,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    onVideo: Boolean = false,
) {
    val dark = Cinema.colors.dark
    val style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold, fontFamily = UyghurFont)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Measuring is redone only when titles or density change. Example: a widest width of 100px at
    // density 2 gives 50dp + 16dp = 66dp, so the 69dp floor wins; 140px gives 86dp. An empty list
    // measures as 0 and gets 69dp.
    val cell = remember(titles, density) {
        val widest = titles.maxOfOrNull { measurer.measure(it, style).size.width } ?: 0
        maxOf(69.dp, with(density) { widest.toDp() } + 16.dp)
    }
    val inset = 2.5.dp
    val pillHeight = 28.5.dp
    val shape = RoundedCornerShape(50)
    val pillColor = if (onVideo) Color.Black.copy(alpha = 0.24f)
    else if (dark) Color(0xFF353535) else Color(0xFFEBEBEB)
    val textColor = Color(if (dark) 0xFFF3F3F3 else 0xFF111111)
    val container = if (onVideo) {
        Modifier.clip(shape)
            .background(Color(0xFF737373).copy(alpha = 0.22f), shape)
            .border(
                0.8.dp,
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.14f))),
                shape,
            )
    } else {
        Modifier.iosGlass(shape, onVideo = true)
    }
    // Sarlavhalar tartibi til yo'nalishidan qat'i nazar chapdan o'ngga.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Width is every cell plus an inset on each side, so three 69dp cells give 207dp + 5dp =
        // 212dp.
        Box(modifier.width(cell * titles.size + inset * 2).height(37.dp).then(container)) {
            // This range is empty when titles is empty, and coerceIn then throws, so callers must
            // pass at least one title.
            val pos = position.coerceIn(0f, (titles.size - 1).toFloat())
            Box(
                Modifier.offset(cell * pos + inset, (37.dp - pillHeight) / 2f)
                    .width(cell).height(pillHeight)
                    .background(pillColor, shape),
            )
            // The same inset as the pill keeps each title centred in the cell the pill covers.
            Row(
                Modifier.padding(horizontal = inset).fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                titles.forEachIndexed { i, title ->
                    val selected = abs(pos - i) < 0.5f
                    Box(
                        Modifier.width(cell).fillMaxHeight()
                            .tap(remember(selected, onSelect, i) { { if (!selected) onSelect(i) } }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            title,
                            color = if (selected) SegmentBlue else textColor,
                            softWrap = false,
                            maxLines = 1,
                            style = style,
                        )
                    }
                }
            }
        }
    }
}

/** Video ustida shaffof oq shisha, aks holda iosGlass. */
fun Modifier.feedGlass(shape: Shape, onVideo: Boolean): Modifier {
    // Uses the same border as the video container in FeedSegment, but a lighter white fill.
    // Because it is not composable, it can also be built outside composition.
    if (onVideo) {
        return clip(shape)
            .background(Color.White.copy(alpha = 0.13f), shape)
            .border(
                0.8.dp,
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.14f))),
                shape,
            )
    }
    return iosGlass(shape, onVideo = true)
}
