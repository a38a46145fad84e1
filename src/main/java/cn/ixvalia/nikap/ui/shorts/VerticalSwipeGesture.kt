/*
 * Follows one pointer from its first down, locks onto a vertical drag and moves the shared offset
 * with it, damped when no neighbour lies that way. On release or cancel it either springs the
 * offset back or, if the distance, projected fling, neighbour and commit checks pass, slides it
 * one full height, runs the commit callback and resets. The switching flag blocks new locks and
 * commits until that slide ends.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.verticalSwipeGesture(
    enabledState: State<Boolean>,
    slop: Float,
    hasNeighborState: State<(Boolean) -> Boolean>,
    scope: CoroutineScope,
    minDistance: Float,
    height: Float,
    canCommitState: State<(Boolean) -> Boolean>,
    switchingState: MutableState<Boolean>,
    offset: Animatable<Float, AnimationVector1D>,
    snapJobState: MutableState<Job?>,
    onCommitState: State<(Boolean) -> Unit>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val tracker = VelocityTracker()
    tracker.addPosition(down.uptimeMillis, down.position)
    var total = Offset.Zero
    var vertical = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) break
            tracker.addPosition(change.uptimeMillis, change.position)
            val delta = change.positionChange()
            total += delta
            if (!vertical) {
                if (!enabledState.value || switchingState.value) continue
                when {
                    // Locks vertical only past slop and when y exceeds x by 15%, so x 20 needs y
                    // above 23; a change that is already consumed ends tracking instead.
                    abs(total.y) > slop && abs(total.y) > abs(total.x) * 1.15f -> {
                        if (change.isConsumed) break else vertical = true
                    }
                    // Horizontal travel past slop ends tracking without consuming anything.
                    abs(total.x) > slop -> break
                }
            }
            if (!vertical) continue
            change.consume()
            val hasNeighbor = hasNeighborState.value(total.y < 0f)
            // Toward a missing neighbour the drag moves at one fifth, so 100 px of finger travel
            // shifts the offset 20 px.
            val resistance = if (hasNeighbor) 1f else 0.2f
            val next = total.y * resistance
            scope.launch { offset.snapTo(next) }
            armSnapBack(scope, snapJobState, offset, switchingState)
        }
    } finally {
        // Settle the drag on release, loss of the pointer or cancellation.
        if (vertical) {
            snapJobState.value?.cancel()
            // Velocity falls back to zero if the tracker throws.
            val velocity = runCatching { tracker.calculateVelocity().y }
                .getOrDefault(0f)
            val pastDistance = abs(total.y) >= minDistance
            // Projects a quarter second of fling: with height 1000, total y −100 at −400 px/s
            // gives −200, which reaches the 180 threshold.
            val pastProjection = abs(total.y + velocity * 0.25f) >= height * 0.18f
            val forward = total.y < 0f
            val dominantY = abs(total.y) > abs(total.x) * 1.15f
            when {
                switchingState.value || !dominantY || (!pastDistance) || (!pastProjection) -> scope.launch { offset.animateTo(0f) }
                !hasNeighborState.value(forward) -> scope.launch { offset.animateTo(0f) }
                !canCommitState.value(forward) -> scope.launch { offset.animateTo(0f) }
                else -> {
                    // Set before launching, so a gesture settling meanwhile cannot start a second
                    // commit.
                    switchingState.value = true
                    scope.launch {
                        offset.animateTo(if (forward) -height else height)
                        onCommitState.value(forward)
                        // The offset snaps back only after the callback has run, and only then
                        // does switching clear.
                        offset.snapTo(0f)
                        switchingState.value = false
                    }
                }
            }
        }
    }
}
