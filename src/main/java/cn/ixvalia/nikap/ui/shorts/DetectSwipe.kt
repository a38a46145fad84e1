/*
 * Reads the first down at the Initial pass, even if already consumed, then follows later events at
 * the Final pass, after children could consume them. Drag and velocity build up for the first
 * pointer only, and one decision is made when it lifts or disappears.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

/**
 * Tracks one pointer gesture and, on release, shifts the mode by one step for a clear horizontal swipe.
 * Multi-touch or movement already consumed by children cancels the switch.
 */
internal suspend fun AwaitPointerEventScope.detectSwipe(
    width: Float,
    minFlingVelocity: Float,
    gestureMode: MutableIntState,
) {
    val start = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(start.uptimeMillis, start.position)
    var totalDrag = Offset.Zero
    var switchCancelled = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        if (event.changes.size > 1) switchCancelled = true
        val change = event.changes.firstOrNull { it.id == start.id }
        // Lifting or losing the first pointer ends tracking and triggers the decision.
        if (change == null || !change.pressed) {
            if (switchCancelled) return
            // A failed velocity calculation counts as zero, leaving only the distance test.
            val velocity = runCatching { velocityTracker.calculateVelocity().x }.getOrDefault(0f)
            // Vertical when horizontal drag is under twice the vertical: x=50, y=30 gives 50<60,
            // so no switch.
            val vertical = abs(totalDrag.x) < abs(totalDrag.y) * 2f
            val clearDistance = abs(totalDrag.x) > width * 0.22f
            // A fling needs speed, matching direction and 8% of width, against 22% for a plain
            // drag.
            val strongFling = abs(velocity) > minFlingVelocity &&
                (velocity > 0f) == (totalDrag.x > 0f) &&
                abs(totalDrag.x) > width * 0.08f
            if (vertical.not() && (clearDistance || strongFling)) {
                val direction = if (totalDrag.x > 0f) 1 else -1
                // A rightward drag lowers the mode; out-of-range results are ignored, so mode 0
                // swiped right stays 0.
                val next = gestureMode.intValue - direction
                if (next in 0..1) gestureMode.intValue = next
            }
            return
        }
        if (change.previousPressed && change.isConsumed &&
            change.positionChangeIgnoreConsumed() != Offset.Zero
        ) {
            switchCancelled = true
        }
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        totalDrag += change.positionChangeIgnoreConsumed()
    }
}
