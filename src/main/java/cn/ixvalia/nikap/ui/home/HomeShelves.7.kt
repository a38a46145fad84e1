package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.tap

// Content of the actor carousel: a row of actor cards, each tilted about the Y axis,
// lifted, scaled and faded by its distance from the centre of the viewport.
@Composable
private fun actorCarouselContent(
    scrollable: Boolean,
    scrollState: ScrollState,
    cardHeight: Dp,
    count: Int,
    gallery: List<Actor>,
    realCount: Int,
    maxCard: Dp,
    pageW: Float,
    viewportWidth: Float,
    density: Density,
    onActorClick: (Actor) -> Unit,
) {
    val scrollModifier = if (scrollable) Modifier.horizontalScroll(scrollState) else Modifier
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp + cardHeight),
        contentAlignment = Alignment.TopEnd,
    ) {
        Row(
            modifier = scrollModifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Slots are filled in reverse gallery order; the layer effect depends on the slot.
            for (idx in 0 until count) {
                val gIdx = count - 1 - idx
                // The gallery index wraps modulo realCount, so count may exceed the number of
                // actors and they repeat; realCount must be positive.
                val actor = gallery[gIdx % realCount]
                // Keying by gallery index keeps each card's state tied to its slot when the row
                // recomposes.
                key(gIdx) {
                    Box(
                        contentAlignment = androidx.compose.ui.Alignment.TopStart,
                        modifier = Modifier
                            .width(maxCard)
                            .height(cardHeight)
                            .graphicsLayer {
                                val rotationDegrees = 18.3f
                                val visibleRange = 1.3f
                                val edgeCutoff = 1.45f
                                val fadePool = 0.28f
                                // Centre of this card in the row, in pixels.
                                val raw = 4.dp.toPx() + idx * pageW + maxCard.toPx() / 2f
                                val scroll = if (scrollable) scrollState.value else 0
                                val halfViewport = viewportWidth / 2f
                                // -1 at the left edge, 0 at the centre, 1 at the right edge.
                                val linearPos = (raw - scroll - halfViewport) / halfViewport
                                // Clamping caps the effects for cards far off-centre: at most
                                // 23.79° tilt, 9.1dp lift and 0.87 scale.
                                val axisProgress = linearPos.coerceIn(-visibleRange, visibleRange)
                                translationY = kotlin.math.abs(axisProgress) * 7.dp.toPx()
                                rotationY = -axisProgress * rotationDegrees
                                val cfg = 1f - kotlin.math.abs(axisProgress) * 0.1f
                                scaleY = cfg
                                scaleX = cfg
                                val off = kotlin.math.abs(linearPos)
                                // Fading uses the clamped position, so alpha bottoms out near 0.53
                                // (1 - 0.28 × 1.3²) and then drops to 0 only past 1.45 viewport
                                // halves.
                                alpha = if (off > edgeCutoff) 0f else (1f - fadePool * axisProgress * axisProgress).coerceIn(0f, 1f)
                                // Scaling by density keeps the 3D perspective the same across
                                // screen densities.
                                cameraDistance = density.density * 9f
                            }
                            .tap { onActorClick(actor) },
                    ) {
                        ActorCard(actor, maxCard)
                    }
                }
            }
        }
    }
}
