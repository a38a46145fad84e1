/*
 * Maps a press and drag on the bar to a 0..1 fraction of its width, stored in the shared drag
 * fraction, with the scrub callback run after each write. On release it seeks to fraction times
 * duration and clears the fraction; nothing happens while duration is not positive.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ShortProgressBarGestureHandler(
    private val durationState: State<Double>,
    private val onScrubState: State<() -> Unit>,
    private val dragFractionState: MutableState<Float?>,
    private val playback: ShortPlayback,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Returning before consume leaves the press for other handlers.
            if (durationState.value <= 0.0) return@awaitEachGesture
            down.consume()
            // Floored at 1 so an unsized bar never divides by zero.
            val width = size.width.toFloat().coerceAtLeast(1f)

            fun updateScrubFraction(positionX: Float) {
                // Width 300 with x 150 gives 0.5; x -20 clamps to 0.
                dragFractionState.value = (positionX / width).coerceIn(0f, 1f)
                onScrubState.value()
            }

            updateScrubFraction(down.position.x)
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                // Fraction 0.25 with duration 60.0 seeks to 15.0.
                if (change == null || !change.pressed) {
                    // Seek only once the pointer is released
                    dragFractionState.value
                        ?.let { fraction -> playback.seekTo(fraction * durationState.value) }
                    dragFractionState.value = null
                    break
                }
                change.consume()
                updateScrubFraction(change.position.x)
            }
        }
    }
}
