package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * iOS glass surface for controls, built on [liquidGlass].
 *
 * - [interactive]: the surface is a control; passed on to liquidGlass.
 * - [highlight]: a soft light falls on the top of the glass, behind the content, as on iOS
 *   segmented bars.
 * - [onVideo]: the surface floats over a video feed, so it uses a denser fill of the theme glass
 *   that stays legible over moving pictures.
 */
fun Modifier.iosGlass(
    shape: Shape,
    interactive: Boolean = false,
    highlight: Boolean = false,
    onVideo: Boolean = false,
): Modifier = composed {
    val dark = Cinema.colors.dark
    val tint = if (!onVideo) Color.Unspecified
    else (if (dark) Color(0xFF1E1E20) else Color(0xFFF7F7F8)).copy(alpha = 0.72f)
    val glass = liquidGlass(shape, tint, interactive)
    if (!highlight) glass
    else glass.drawBehind {
        // liquidGlass clips to the shape first, so the light stays inside it.
        drawRect(
            Brush.verticalGradient(
                listOf(Color.White.copy(alpha = if (dark) 0.10f else 0.45f), Color.Transparent),
                endY = size.height * 0.6f,
            ),
        )
    }
}

/** Flat stand-ins for the glass where a plain color is needed (a Surface color, a background). */
object LiquidGlass {
    /** The opaque-leaning fill liquidGlass shows when it cannot blur. */
    val color: Color
        @Composable get() =
            if (Cinema.colors.dark) Color(0xFF232325).copy(alpha = 0.86f)
            else Color(0xFFF7F7F8).copy(alpha = 0.94f)
}
