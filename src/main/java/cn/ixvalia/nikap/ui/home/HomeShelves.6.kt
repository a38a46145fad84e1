package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.rememberPageScrolling
import cn.ixvalia.nikap.ui.rememberTabsCovered
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// This excerpt holds the actor carousel. It lays out actor cards in a row and,
// when there are more than four, scrolls them on an endless loop that pauses
// while the page is scrolling or the tabs are covered.
// Members used here but declared in other parts of the file:
// @Composable fun actorCarouselContent(looping: Boolean, state: ScrollState, cardHeight: Dp, repeatCount: Int, actors: List<Actor>, size: Int, cardWidth: Dp, slotPx: Float, widthPx: Float, density: Density, onSelect: (Actor) -> Unit)
@Composable
private fun ActorCarousel(actors: List<Actor>, width: Dp, onSelect: (Actor) -> Unit) {
    val density = LocalDensity.current
    val slotWidth = width / 4f
    val cardWidth = slotWidth - 8.dp
    val cardHeight = cardWidth * 1.62f
    val size = actors.size
    // 4 or fewer actors fit the row; anything more scrolls endlessly.
    val looping = size > 4
    val repeatCount = if (looping) size * 3 else size
    val listState = androidx.compose.foundation.rememberScrollState(0)
    val slotPx = with(density) { slotWidth.toPx() }
    val widthPx = with(density) { width.toPx() }
    val pageScrolling = rememberPageScrolling()
    val tabsCovered = rememberTabsCovered()
    if (looping) {
        val ids = actors.map { it.id }
        LaunchedEffect(ids, width) {
            // Wait for layout; before it maxValue is 0 and scrollTo would clamp.
            snapshotFlow { listState.maxValue }.first { it > 0 }
            val oneSet = size * slotPx
            // Start two sets in, minus the viewport. With slotPx 100, size 5 and widthPx 400, that
            // gives 600, inside the 250–750 window.
            listState.scrollTo((oneSet * 2f - widthPx).toInt())
            var lastFrame = 0L
            var resumeAtNanos = 0L
            var carry = 0f
            val speedPerSecond = with(density) { 28.dp.toPx() }
            val maxFrameNanos = 33_000_000L
            while (true) {
                if (tabsCovered.value) {
                    // Лента под шторкой/диалогом — кадры не тратим впустую.
                    delay(200)
                    // Resetting lastFrame means the first frame after the pause only records time.
                    lastFrame = 0L
                    continue
                }
                withFrameNanos { frame ->
                    if (listState.isScrollInProgress || pageScrolling.value) {
                        // Any scroll, user or page, pushes the auto-advance start to 1.2 s after
                        // its last frame.
                        resumeAtNanos = frame + 1_200_000_000L
                    } else if (lastFrame > 0L && frame >= resumeAtNanos) {
                        // The frame gap is capped at 33 ms so a stalled frame cannot cause a jump.
                        val dtSec = (frame - lastFrame)
                            .coerceAtMost(maxFrameNanos) / 1_000_000_000f
                        // The scroll value is an Int, so fractional pixels collect in carry rather
                        // than being dropped.
                        carry += speedPerSecond * dtSec
                        val step = carry.toInt()
                        if (step != 0) {
                            carry -= step
                            listState.dispatchRawDelta(-step.toFloat())
                        }
                    }
                    // Перемотка незаметной перестановкой ровно на шаблон
                    // повторения — без анимаций, контент идентичен.
                    val pos = listState.value.toFloat()
                    val lo = oneSet * 0.5f
                    val hi = oneSet * 1.5f
                    if (pos < lo || pos > hi) {
                        // Wrap back into [lo, hi) by one whole set. With oneSet 1000 and pos 400,
                        // (−100 % 1000) + 500 = 400 is below lo, so np becomes 1400.
                        var np = (pos - lo) % oneSet + lo
                        if (np < lo) np += oneSet
                        listState.dispatchRawDelta(np - pos)
                    }
                    lastFrame = frame
                }
            }
        }
    }
    // Полоса прокрутки LTR — иначе в RTL-локали «вперёд» уезжало бы назад.
    Ltr { actorCarouselContent(looping, listState, cardHeight, repeatCount, actors, size, cardWidth, slotPx, widthPx, density, onSelect) }
}
