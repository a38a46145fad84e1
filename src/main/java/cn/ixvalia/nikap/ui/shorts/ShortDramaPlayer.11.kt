package cn.ixvalia.nikap.ui.shorts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cn.ixvalia.nikap.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hosts the inflated PlayerView. Landscape videos fit inside the view,
 * portrait ones are zoomed to fill it.
 */
@Composable
private fun VideoSurface(playback: ShortPlayback) {
    // An aspect ratio above 1 means the video is wider than tall.
    val landscape = playback.videoAspect > 1f
    AndroidView(
        factory = { ctx ->
            val view = LayoutInflater.from(ctx).inflate(R.layout.shorts_texture_player, null) as PlayerView
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            view.useController = false
            view.setShutterBackgroundColor(0)
            view.keepScreenOn = true
            view
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.player = null },
        update = { v ->
            if (v.player !== playback.player) {
                // Rebinds only when the player instance changes, not on every recomposition.
                v.player = playback.player
            }
            v.resizeMode = if (landscape) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
        },
    )
}

/**
 * Floating heart burst: a two-phase pop (fast pop, then settle) while the
 * heart drifts upward and fades out; each heart removes itself when done.
 */
@Composable
private fun HeartBurst(hearts: MutableList<Heart>) {
    // Iterate over a snapshot, because each heart's effect removes it from the list while
    // composition may be walking it.
    hearts.toList().forEach { heart ->
        androidx.compose.runtime.key(heart.id) {
            // Remembered under the heart's id key, so removing an earlier heart does not hand its
            // progress to the next one.
            val progress = remember { Animatable(0f) }
            // Runs once per heart; after the 800 ms animation the heart removes itself, which
            // drops it from composition.
            LaunchedEffect(Unit) {
                progress.animateTo(1f, tween(800))
                hearts.remove(heart)
            }
            val t = progress.value
            val eased = t
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = null,
                tint = LikeRed,
                modifier = Modifier
                    .offset {
                        // 45dp is half the 90dp icon, so the heart is centred on the tap point and
                        // rises 60dp by the end.
                        IntOffset(
                            (heart.point.x - 45.dp.toPx()).roundToInt(),
                            (heart.point.y - 45.dp.toPx() - eased * 60.dp.toPx()).roundToInt(),
                        )
                    }
                    .size(90.dp)
                    .graphicsLayer {
                        // Two linear phases that meet at t = 0.25: the scale pops from 0.6 to 1.1
                        // over the first 200 ms, then grows slowly to 1.4 at t = 1.
                        val scale = if (eased < 0.25f) 2f * eased + 0.6f
                        else (eased - 0.25f) * 0.4f + 1.1f
                        scaleX = scale
                        scaleY = scale
                        // Fully opaque for the first 60%, then fades linearly to 0 at the end; at
                        // t = 0.8 alpha is 0.5.
                        alpha = if (eased < 0.6f) 1f else (1f - eased) / 0.4f
                    },
            )
        }
    }
}

/** Formats seconds as HH:MM:SS, clamped to 0..240 hours; non-finite input shows zero. */
fun clockText(seconds: Double): String {
    // 864,000 s is 240 hours. For example, 3725.9 s truncates to 3725 and shows "01:02:05"; at the
    // cap the hours field widens to "240:00:00".
    val safe = if (seconds.isFinite()) seconds.coerceIn(0.0, 864_000.0) else 0.0
    val total = safe.toInt()
    val hours = total / 3600
    val minutes = (total / 60) % 60
    val secs = total % 60
    return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs)
}

/** The scrub progress bar: a time label row, a line and a draggable knob.
 *  The track animates thicker and the knob larger while scrubbing; the knob
 *  shows while revealed or scrubbing. Dragging scrubs continuously, a tap jumps. */
@Composable
fun ShortProgressBar(
    playback: ShortPlayback,
    revealed: Boolean,
    onScrub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Non-null only during a drag; it then overrides the player position so the bar follows the
    // finger instead of playback.
    var dragFraction: Float? by remember { mutableStateOf<Float?>(null) }
    val displayDuration = playback.displayDuration
    val scrubbing = dragFraction != null
    val expanded = revealed || scrubbing
    // A zero or negative duration shows an empty bar rather than dividing by it.
    val fraction = dragFraction
        ?: if (displayDuration > 0) (playback.position / displayDuration).toFloat().coerceIn(0f, 1f) else 0f

    // Track thickness: 2dp idle, 3dp revealed, 4dp while scrubbing.
    val lineHeight by animateDpAsState(
        targetValue = when {
            scrubbing -> 4.dp
            expanded -> 3.dp
            else -> 2.dp
        },
        label = "line",
    )
    val knobSize by animateDpAsState(if (scrubbing) 16.dp else 12.dp, label = "knob")
    // The pointerInput lambdas are keyed on Unit and would capture the first
    // onScrub closure forever, so read the newest through rememberUpdatedState.
    val onScrubState = androidx.compose.runtime.rememberUpdatedState(onScrub)
    // Same for the duration, so a Unit-keyed lambda never divides by a stale one.
    val durationState = androidx.compose.runtime.rememberUpdatedState(displayDuration)

    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides androidx.compose.ui.unit.LayoutDirection.Ltr,
    ) {
    // The scrubber must not mirror under RTL layouts, so pin LTR for the bar.
    Column(modifier.padding(horizontal = 14.dp).padding(top = 9.dp)) {
        // Time labels, monospaced so clock ticks don't jitter widths.
        Row(Modifier.fillMaxWidth()) {
            Text(
                clockText(kotlin.math.max(0.0, playback.position)),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.weight(1f))
            // Clamped so a position beyond the duration shows "-00:00:00" rather than a negative
            // value.
            Text(
                "-" + clockText(kotlin.math.max(0.0, displayDuration - playback.position)),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Spacer(Modifier.height(6.dp))
        // Track + knob: the hit strip is tall (24dp) for easy grabs.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(24.dp)
                .pointerInput(Unit) {
                    // Drag scrubbing: follow the finger, seek on release.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val width = size.width.toFloat()
                            if (width > 0f) {
                                // A zero width would divide to NaN or infinity, so a press is
                                // ignored until the strip has been measured.
                                dragFraction = (offset.x / width).coerceIn(0f, 1f)
                            }
                        },
                        onDrag = { change, _ ->
                            val width = size.width.toFloat()
                            if (width > 0f) {
                                dragFraction = (change.position.x / width).coerceIn(0f, 1f)
                                // Notified on every move, not only at release, so the caller can
                                // keep the bar revealed while scrubbing.
                                onScrubState.value()
                            }
                        },
                        onDragEnd = {
                            dragFraction?.let { fraction ->
                                playback.player.seekTo((fraction * durationState.value * 1000).toLong())
                            }
                            dragFraction = null
                            onScrubState.value()
                        },
                        onDragCancel = { dragFraction = null },
                    )
                }
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        val width = size.width.toFloat()
                        if (width > 0f) {
                            // Converts the fraction to milliseconds. For example, a tap at 0.5 on
                            // a 60 s video seeks to 30,000 ms.
                            playback.player.seekTo(
                                ((offset.x / width).coerceIn(0f, 1f) * durationState.value * 1000).toLong()
                            )
                            // A tap ends any drag in progress, so the bar goes back to following
                            // the player position.
                            dragFraction = null
                            onScrubState.value()
                        }
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Tracks: full-width secondary (unwatched) and primary (progress).
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(lineHeight)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.24f)),
            )
            // Drawn after the full-width track, so the progress part paints on top of it.
            Box(
                Modifier
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .height(lineHeight)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.9f)),
            )
            // The knob appears only while the bar is revealed or being scrubbed.
            if (expanded) {
                // Offset the knob itself so it stays fully inside the bar at both ends.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Travel is the bar width minus the knob, so at fraction 1 the knob's right
                    // edge meets the bar's end. For example, a 300dp bar with a 12dp knob gives
                    // 288dp of travel.
                    val travel = (maxWidth - knobSize).coerceAtLeast(0.dp)
                    Box(
                        Modifier
                            .offset(x = travel * fraction.coerceIn(0f, 1f).toFloat())
                            .size(knobSize)
                            .clip(CircleShape)
                            .background(Color.White),
                    )
                }
            }
        }
    }
    }
}

private val LikeRed = Color(0xFFFF2D55)
