package cn.ixvalia.nikap.ui.account

import android.graphics.Matrix
import android.graphics.SweepGradient
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.Cinema

@Composable
private fun Caret() {
    val t = rememberInfiniteTransition(label = "caret")
    val a by t.animateFloat(
        1f,
        0.15f,
        infiniteRepeatable(tween(550, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "caretA",
    )
    Box(
        Modifier
            .size(width = 2.dp, height = 28.dp)
            .alpha(a)
            .clip(RoundedCornerShape(1.dp))
            .background(Cinema.colors.accent),
    )
}

// Draws a rotating sweep-gradient outline around the content.
@Composable
private fun Modifier.boxTrace(color: Color, phase: Float): Modifier {
    val t = rememberInfiniteTransition(label = "trace")
    val v by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "traceV")
    return this.drawWithContent {
        // Drawing content first puts the outline on top of it.
        drawContent()
        // Adding phase offsets boxes that share the same clock, and % 1f wraps the sum: v = 0.8,
        // phase = 0.5 gives 0.3, a 108° rotation.
        val angle = ((v + phase) % 1f)
        val cx = size.width / 2f
        val cy = size.height / 2f
        val fadedColor = color.copy(alpha = 0f)
        // Stops put full colour at 0.95 and transparent at 0 and 1, so the bright arc fades out on
        // both sides with no hard seam where the sweep wraps around.
        val shader = SweepGradient(
            cx,
            cy,
            intArrayOf(
                fadedColor.toArgb(),
                fadedColor.toArgb(),
                color.toArgb(),
                fadedColor.toArgb(),
            ),
            floatArrayOf(0f, 0.55f, 0.95f, 1f),
        )
        // Rotating the shader about the centre moves the highlight while the outline geometry
        // stays fixed.
        val matrix = Matrix().apply { setRotate(angle * 360f, cx, cy) }
        shader.setLocalMatrix(matrix)

        val strokeW = 2.2f.dp.toPx()
        // A stroke is centred on its path, so insetting by half its width keeps it inside the
        // bounds.
        val inset = strokeW / 2f
        val rectW = size.width - strokeW
        val rectH = size.height - strokeW
        // Shrinking the radius by the inset puts the stroke's outer edge on a 16dp corner: 16 -
        // 1.1 = 14.9dp.
        val radius = 16.dp.toPx() - inset
        drawRoundRect(
            brush = ShaderBrush(shader),
            topLeft = Offset(inset, inset),
            size = Size(rectW, rectH),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = strokeW)
        )
    }
}

@Composable
private fun CheckMark(progress: Float, color: Color) {
    Box(
        Modifier
            .size(26.dp)
            .drawBehind {
                val w = size.width
                val h = size.height
                val p = Path().apply {
                    moveTo(w * 0.12f, h * 0.54f)
                    lineTo(w * 0.40f, h * 0.80f)
                    lineTo(w * 0.90f, h * 0.24f)
                }
                val meas = PathMeasure().apply { setPath(p, false) }
                val seg = Path()
                // progress from 0 to 1 draws the tick from its start; at 0 nothing is drawn.
                meas.getSegment(0f, meas.length * progress, seg, true)
                drawPath(
                    seg,
                    color,
                    style = Stroke(
                        width = 3.5f.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            },
    )
}
