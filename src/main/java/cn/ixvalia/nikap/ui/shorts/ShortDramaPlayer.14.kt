package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.tap

// ── Episode grid ────────────────────

@Composable
private fun EpisodeCell(
    index: Int,
    episode: ShortEpisode,
    current: Boolean,
    onClick: () -> Unit,
) {
    val c = Cinema.colors
    val shape = RoundedCornerShape(12.dp)
    // Locked means available but not playable; unavailable episodes are only dimmed and get no
    // lock icon.
    val locked = episode.available && !episode.canPlay
    // Only availability gates the tap, so locked cells still take clicks.
    Box(
        modifier = Modifier
            .aspectRatio(1.15f)
            .graphicsLayer { alpha = if (episode.available) 1f else 0.35f }
            .clip(shape)
            .let {
                // The current cell gets the gradient and no border.
                if (current) it.background(
                    Brush.linearGradient(listOf(Color(0xFF9ED6FF), c.accent)),
                )
                else it
                    .background(c.ink.copy(alpha = 0.07f))
                    .border(0.6.dp, c.ink.copy(alpha = 0.08f), shape)
            }
            .let { if (episode.available) it.tap(onClick) else it },
        contentAlignment = Alignment.Center,
    ) {
        // index is zero-based; the label is one-based.
        Text(
            (index + 1).toString(),
            color = if (current) Color.Black.copy(alpha = 0.85f) else c.foreground.copy(alpha = 0.9f),
            fontSize = 17.sp,
            fontWeight = if (current) FontWeight.ExtraBold else FontWeight.SemiBold,
            fontFamily = FontFamily.Default,
        )
        if (current) {
            PlayingBars(Modifier.align(Alignment.BottomEnd).padding(6.dp))
        }
        // The current cell shows the playing bars and never the lock icon.
        if (locked && !current) {
            Icon(
                NikapIcons.lockFill, null,
                modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).size(9.dp),
                tint = c.accent,
            )
        }
    }
}

/** Three equalizer bars animating for the current episode. */
@Composable
private fun PlayingBars(modifier: Modifier) {
    val t = rememberInfiniteTransition(label = "bars")
    // Reverse repeat runs p from 0 to 1 over 450 ms and back, a 900 ms cycle.
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(450, easing = LinearEasing), RepeatMode.Reverse),
        label = "p",
    )
    val lo = listOf(3f, 9f, 5f)
    // Heights in dp, lo + (hi - lo) * p; the middle bar falls while the outer two rise, so the
    // bars move out of step. At p = 0.5 they are 5.5, 6.5 and 7.5 dp, and none exceeds the 10 dp
    // row height.
    val hi = listOf(8f, 4f, 10f)
    Row(
        modifier.height(10.dp),
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // lo and hi each need at least three entries.
        repeat(3) { i ->
            Box(
                Modifier.width(2.dp).height((lo[i] + (hi[i] - lo[i]) * p).dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.7f)),
            )
        }
    }
}
