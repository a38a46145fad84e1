/*
 * Draws a full-screen listening scene: a cover-tinted backdrop, a spinning record with groove
 * rings and the cover as its label, and the title and episode text. A frame loop advances a
 * remembered rotation angle only while playback is on, and the disc's rotate modifier reads that
 * angle. The available size decides both the disc diameter and whether disc and text sit in a row
 * or a column. The same disc and text lambdas are placed in either layout.
 */
package cn.ixvalia.nikap.ui.player

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Poster

/**
 * Vinyl record view for listening: a black disc with grooves, the show cover as
 * the label, and the show title and episode beside or below it. The disc spins
 * only while [playing] is true and freezes the instant playback pauses.
 */
@Composable
fun VinylListeningView(
    poster: String,
    title: String,
    episode: String,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Angle in degrees, kept in [0, 360) by the modulo below. It is remembered across
    // recompositions, so a pause keeps the disc at its current position.
    val angle = remember { mutableFloatStateOf(0f) }
    // The effect is keyed on Unit and never restarts. Reading playing through this updated state
    // lets the running loop see each new value.
    val isPlaying = rememberUpdatedState(playing)
    LaunchedEffect(Unit) {
        // Zero means no frame has been seen yet. The first frame therefore only records its
        // timestamp instead of adding the whole frame-clock value as a jump.
        var last = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (last != 0L && isPlaying.value) {
                    // The disc turns at 24 degrees per second, one full turn every 15 s. The step
                    // is based on elapsed time, so speed does not depend on frame rate. For
                    // example, a 16,666,667 ns gap adds about 0.4 degrees.
                    angle.floatValue = (angle.floatValue + (nanos - last) / 1_000_000_000f * 24f) % 360f
                }
                // The timestamp is updated even while paused. After resuming, the first step
                // covers one frame gap rather than the whole pause, so the disc does not jump
                // forward.
                last = nanos
            }
        }
    }

    // Force LTR here so left/right stay spatial: disc on the left,
    // info on the right in any language.
    Ltr {
        BoxWithConstraints(modifier = modifier.fillMaxSize().background(Color.Black)) {
            // The disc is at most half the width, 62% of the height and 320 dp. For example,
            // 800x400 dp gives min(400, 248, 320) = 248 dp.
            val discSize = minOf(maxWidth * 0.5f, maxHeight * 0.62f, 320.dp)
            // A square space counts as narrow and gets the vertical layout.
            val wide = maxWidth > maxHeight
            // Cover-tinted ambient backdrop (blurred on Android 12+)
            if (poster.isNotEmpty()) {
                // Modifier.blur has no effect below Android 12. Older versions therefore get the
                // unblurred cover at a lower alpha of 0.3 instead of 0.55.
                Poster(
                    poster,
                    modifier = Modifier.fillMaxSize()
                        .then(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(50.dp)
                            else Modifier,
                        )
                        .alpha(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0.55f else 0.3f),
                )
            }
            // The black scrim darkens the backdrop so the white text keeps its contrast.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))

            // Disc body and groove rings
            val onDraw = remember {
                { canvas: DrawScope ->
                    val r = canvas.size.minDimension / 2f
                    // Disc body: dark vinyl radial gradient
                    canvas.drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(Color(0xFF292929), Color.Black),
                            center = Offset(r, r),
                            radius = r,
                        ),
                        radius = r,
                    )
                    // Groove rings
                    for (f in listOf(0.62f, 0.74f, 0.86f, 0.96f)) {
                        // Rings run from 0.62 to 0.96 of the radius. The label's diameter is 0.58
                        // of the disc, which is a radius of 0.58r, so every ring lies outside the
                        // cover.
                        canvas.drawCircle(
                            color = Color.White.copy(alpha = 0.06f),
                            radius = f * r,
                            style = Stroke(width = with(canvas) { 1.dp.toPx() }),
                        )
                    }
                }
            }

            // The disc and text are lambdas so the same content can be placed in either the Row or
            // the Column below.
            val disc: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .size(discSize)
                        .shadow(18.dp, CircleShape, ambientColor = Color.Black, spotColor = Color.Black)
                        .rotate(angle.floatValue),
                    contentAlignment = Alignment.Center,
                ) {
                    // The rotation is on the enclosing Box, so the grooves, label and spindle hole
                    // all turn together.
                    Canvas(modifier = Modifier.fillMaxSize(), onDraw = onDraw)
                    // Cover label
                    if (poster.isNotEmpty()) {
                        Poster(
                            poster,
                            modifier = Modifier.size(discSize * 0.58f).clip(CircleShape),
                        )
                    } else {
                        // A plain grey label stands in when there is no poster.
                        Box(
                            Modifier.size(discSize * 0.58f).clip(CircleShape)
                                .background(Color(0xFF404040)),
                        )
                    }
                    // Spindle hole
                    Box(Modifier.size(10.dp).clip(CircleShape).background(Color.Black))
                }
            }

            // In the wide layout the text is limited to 30% of the width, and long titles
            // ellipsize after two lines.
            val text: @Composable () -> Unit = {
                Column(
                    modifier = Modifier.widthIn(
                        max = if (wide) maxWidth * 0.3f else maxWidth,
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = if (wide) Alignment.Start
                    else Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = title.ifEmpty { "NIKAP" },
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = if (wide) TextAlign.Start else TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    if (episode.isNotEmpty()) {
                        // The episode is passed to tr as the {0} argument of the format string.
                        Text(
                            text = tr("{0}-قىسىم", episode),
                            color = Color.White.copy(alpha = 0.65f),
                            fontSize = 15.sp,
                        )
                    }
                }
            }

            // Both branches lay out the disc first and the text second. Forced LTR keeps the disc
            // on the left in the row.
            if (wide) {
                // Horizontal: disc on the left, text on the right
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    disc()
                    text()
                }
            } else {
                // Narrow: vertical, disc on top, text below
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    disc()
                    text()
                }
            }
        }
    }
}
