package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asFrameworkPaint
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.ixvalia.nikap.ui.Cinema

private val BoxW = 60.dp
private val BoxH = 64.dp
private val BoxGap = 14.dp
private val Fan = floatArrayOf(-10f, -4f, 3f, 9f)
private val Green = Color(0.24f, 0.8f, 0.45f)
private val BoxShape = RoundedCornerShape(16.dp)

/** One cell of the 4-digit code. Shows the typed digit, or a caret while empty and active. */
@Composable
private fun CodeBox(
    index: Int,
    digit: String?,
    active: Boolean,
    stage: Stage,
    rejected: Boolean,
    check: Float,
) {
    val colors = Cinema.colors
    val density = LocalDensity.current
    val isFirst = index == 0
    val done = stage == Stage.DONE

    // Offset of this box from the row's centre, in box slots.
    val spacingPx = with(density) { (BoxW + BoxGap).toPx() }
    // Offset from the row centre in box slots: indices 0 to 3 give -1.5, -0.5, 0.5 and 1.5. Index
    // must stay within 0..3 because Fan is read with it.
    val fan = index - 1.5f

    // Stage-driven transforms (spring between them for free).
    val mergeGap = when (stage) {
        Stage.MERGE -> 4.dp
        Stage.GATHER -> 16.dp
        else -> 0.dp
    }
    val mergeGapPx = with(density) { mergeGap.toPx() }
    // Moves each box onto the row centre, then spreads it back out by fan times the stage gap. For
    // index 0 in GATHER, -(-1.5)·74dp + (-1.5)·16dp = 87dp right, which leaves it 24dp left of
    // centre. Any stage at or past GATHER other than MERGE and GATHER gets a 0 gap, so the boxes
    // stack exactly on the centre.
    val ox by animateFloatAsState(
        targetValue = if (stage.ordinal >= Stage.GATHER.ordinal) (-fan * spacingPx + fan * mergeGapPx) else 0f,
        animationSpec = stageSpring(stage), label = "x",
    )
    val orot by animateFloatAsState(
        targetValue = when (stage) {
            Stage.GATHER -> Fan[index]
            // MERGE tilts the boxes slightly and unevenly, from -6 degrees for box 0 to -3 degrees
            // for box 3.
            Stage.MERGE -> -6f + index
            else -> 0f
        },
        animationSpec = stageSpring(stage), label = "angle",
    )
    val oscale by animateFloatAsState(
        targetValue = when {
            done -> 1.12f
            active -> 1.05f
            else -> 1f
        },
        animationSpec = if (done) stageSpring(stage) else iosSpring(0.28f, 0.6f), label = "scale",
    )
    // Boxes other than the first fade out once the code is verified.
    val oalpha by animateFloatAsState(
        targetValue = if (done && !isFirst) 0f else 1f,
        animationSpec = tween(350), label = "alpha",
    )
    val stroke by animateColorAsState(
        targetValue = when {
            done -> Green
            rejected -> Color.Red.copy(alpha = 0.85f)
            active || stage.ordinal >= Stage.GATHER.ordinal -> colors.accent
            digit != null -> colors.accent.copy(alpha = 0.35f)
            else -> colors.ink.copy(alpha = 0.10f)
        },
        animationSpec = tween(200), label = "stroke",
    )
    val borderW = if (active || stage.ordinal >= Stage.GATHER.ordinal || rejected) 1.6.dp else 1.dp
    val glowColor = if (done) Green else colors.accent
    val glowAlpha by animateFloatAsState(
        targetValue = when {
            done -> 0.45f
            active -> 0.45f
            stage.ordinal >= Stage.GATHER.ordinal -> 0.25f
            else -> 0f
        },
        animationSpec = tween(300), label = "glowA",
    )
    val glowRadius = if (done) 16.dp else 10.dp
    val fbg = if (colors.dark) Color(0.045f, 0.055f, 0.08f) else Color(0.89f, 0.92f, 0.96f)
    val shape = BoxShape

    // Box 0 has the highest zIndex, so it covers the others when they stack. It is the box that
    // keeps its alpha and shows the check mark.
    val boxMod = Modifier
        .zIndex(4 - index.toFloat())
        .graphicsLayer {
            translationX = ox
            rotationZ = orot
            scaleX = oscale
            scaleY = oscale
            alpha = oalpha
        }
        .drawBehind {
            // Glow drawn through the framework Paint's shadow layer.
            if (glowAlpha > 0f) {
                val paint = Paint().asFrameworkPaint().also {
                    it.isAntiAlias = true
                    it.color = android.graphics.Color.TRANSPARENT
                    it.setShadowLayer(glowRadius.toPx(), 0f, 0f, glowColor.copy(alpha = glowAlpha).toArgb())
                }
                // The shadow layer follows the painted shape, so the fill gets a near-invisible
                // 0.01 alpha instead of staying fully transparent.
                drawContext.canvas.nativeCanvas.drawRoundRect(
                    0f, 0f, size.width, size.height, 16.dp.toPx(), 16.dp.toPx(),
                    paint.apply { color = glowColor.copy(alpha = 0.01f).toArgb() },
                )
            }
        }
        .size(BoxW, BoxH)
        .clip(shape)
        .background(fbg)
        .border(borderW, stroke, shape)

    Box(
        modifier = boxMod
            .then(
                if (stage == Stage.VERIFYING && digit != null) boxTrace(Modifier, colors.accent, index * 0.12f)
                else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // From GATHER on, digits are dropped so AnimatedContent scales them out while the boxes
        // merge.
        val cur = if (stage.ordinal < Stage.GATHER.ordinal) digit else null
        AnimatedContent(
            targetState = cur,
            transitionSpec = {
                (scaleIn(animationSpec = iosSpring(0.28f, 0.6f), initialScale = 0.4f) + fadeIn(tween(150)))
                    .togetherWith(scaleOut(animationSpec = tween(150), targetScale = 0.4f) + fadeOut(tween(150)))
            },
            label = "digit",
        ) { c ->
            if (c != null) {
                Text(c, color = colors.foreground, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default)
            } else {
                // This keeps a caret-sized slot whether or not the caret is drawn.
                Box(Modifier.size(2.dp, 28.dp), contentAlignment = Alignment.TopStart) {
                    if (active) Caret()
                }
            }
        }
        if (done && isFirst) CheckMark(check, colors.foreground)
    }
}
