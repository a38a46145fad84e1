/*
 * Follows one pointer from its first down, summing its movement until it lifts or drops out of the
 * event, then calls onBack for a mostly horizontal drag past far.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** 从屏幕左/右缘开始的水平滑动返回。 */
private suspend fun AwaitPointerEventScope.awaitEdgeSwipe(fromLeft: Boolean, far: Float, onBack: () -> Unit) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var total = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        total += change.positionChange()
    }
    val hit = if (fromLeft) total.x > far else total.x < -far
    // For example, with far = 100, fromLeft and total (120, 50): 120 > 100 and 120 > 75, so onBack
    // runs.
    if (hit && kotlin.math.abs(total.x) > kotlin.math.abs(total.y) * 1.5f) onBack()
}
