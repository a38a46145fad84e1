/*
 * Tells taps from horizontal drags on a row of n category slots and reports the chosen slot index
 * through onSelect. Each gesture is first classified within 180 ms: a release counts as a tap,
 * while a horizontal move past touch slop or a timeout counts as a drag. A mainly vertical move or
 * an already consumed event drops the gesture. During a drag it sets pressed and fingerX so the UI
 * can follow the finger, and it clears both on release. Haptic ticks mark each change of slot.
 */
package cn.ixvalia.nikap.ui.home

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private class HomeGlassCategoriesPointerHandler(
    private val selected: Int,
    private val view: View,
    private val onSelect: (Int) -> Unit,
    private val density: Density,
    private val inset: Float,
    private val slot: Float,
    private val n: Int,
    private val pressed: MutableState<Boolean>,
    private val fingerX: MutableState<Float?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            var last = down.position
            // 0 means the finger lifted or vanished inside the slop, 1 means a horizontal drag,
            // and -1 means give up; a null timeout also falls through to the drag path below.
            val decided = withTimeoutOrNull(180) {
                while (true) {
                    val e = awaitPointerEvent()
                    val c = e.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull 0
                    if (!c.pressed) return@withTimeoutOrNull 0
                    if (c.isConsumed) return@withTimeoutOrNull -1 // 事件已被消费
                    last = c.position
                    val dx = abs(c.position.x - down.position.x)
                    val dy = abs(c.position.y - down.position.y)
                    // Vertical wins only past slop and when larger than dx; for example, dy 30 and
                    // dx 20 drops the gesture so a parent can scroll.
                    if (dy > viewConfiguration.touchSlop && dy > dx) return@withTimeoutOrNull -1
                    if (dx > viewConfiguration.touchSlop) return@withTimeoutOrNull 1
                }
            }
            if (decided == -1) return@awaitEachGesture // 纵向手势或已被消费：不处理
            if (decided == 0) {
                // A tap picks the slot under the down position, not the release point, and tapping
                // the current slot does nothing.
                val idx = indexAt(density, inset, slot, n, down.position.x)
                if (idx != selected) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onSelect(idx)
                }
                return@awaitEachGesture
            }
            // 拖动手势：记录手指位置；纵向偏移超过 70dp 视为滚动，不选中
            pressed.value = true
            fingerX.value = last.x
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            var lastIdx = indexAt(density, inset, slot, n, last.x)
            while (true) {
                val e = awaitPointerEvent()
                val c = e.changes.firstOrNull { it.id == down.id } ?: break
                last = c.position
                if (!c.pressed) break
                // Consuming each move keeps parents from scrolling while the drag runs.
                c.consume()
                fingerX.value = last.x
                val ni = indexAt(density, inset, slot, n, last.x)
                if (ni != lastIdx) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); lastIdx = ni
                }
            }
            // The drag ends without a selection when the finger drifted over 70dp vertically from
            // where it went down.
            val scrolled = abs(last.y - down.position.y) > 70.dp.toPx()
            val up = indexAt(density, inset, slot, n, last.x)
            pressed.value = false
            fingerX.value = null // 松手：清除手指位置
            if (!scrolled && up != selected) onSelect(up)
        }
    }
}

/** [glassCategoryIndexAt] for an inset and slot width given in pixels, at [density] pixels per dp. */
private fun indexAt(density: Float, inset: Float, slot: Float, n: Int, x: Float): Int =
    glassCategoryIndexAt(Density(density), (inset / density).dp, (slot / density).dp, n, x)
