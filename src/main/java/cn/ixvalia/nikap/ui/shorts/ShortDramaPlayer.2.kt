package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// Narrow strip along a screen edge: dragging away from the edge past the threshold triggers onBack.
@Composable
private fun EdgeSwipe(fromLeft: Boolean, onBack: () -> Unit, modifier: Modifier) {
    val density = LocalDensity.current
    Box(
        modifier
            .padding(top = 120.dp)
            .width(24.dp)
            .fillMaxHeight()
            .pointerInput(Unit) {
                val threshold = with(density) { 70.dp.toPx() }
                awaitEachGesture {
                    // Initial pass sees each event before the content below does, so the edge drag
                    // is watched even if a child consumes it.
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    val id = down.id
                    var trigger = false
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        val c = ev.changes.firstOrNull { it.id == id } ?: break
                        if (!c.pressed) break
                        val total = c.position.x - down.position.x
                        val finger = if (fromLeft) total else -total
                        // Once past 70 dp the trigger stays set, even if the finger moves back.
                        // onBack fires only on release, and nothing is consumed here.
                        if (finger > threshold) trigger = true
                    }
                    if (trigger) onBack()
                }
            }
    )
}

/** Wrap the player content so a vertical swipe drags it together with the adjacent
 *  episode. Releasing past the threshold commits the switch, otherwise everything
 *  springs back. Where there is no neighbor only rubber-band resistance shows. */
@Composable
fun VerticalSwipeStack(
    enabled: Boolean,
    hasNeighbor: (next: Boolean) -> Boolean,
    canCommit: (next: Boolean) -> Boolean,
    onCommit: (next: Boolean) -> Unit,
    neighbor: @Composable (next: Boolean) -> Unit,
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    val dragY = remember { Animatable(0f) }
    // True while an episode switch is in progress; the snap-back watchdog leaves the drag alone then.
    var switching by remember { mutableStateOf(false) }
    // Snap-back watchdog: if it fires while no switch is pending and the drag is not at
    // home, it springs the drag back. A new drag cancels it.
    var snapJob by remember { mutableStateOf<Job?>(null) }

    // Cancels a pending watchdog and arms a new one that runs after 400 ms.
    fun armSnapBack() {
        snapJob?.cancel()
        snapJob = scope.launch {
            delay(400L)
            // Skipped during a switch so the commit animation is not overridden.
            if (!switching && dragY.value != 0f) {
                dragY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
            }
        }
    }

    // pointerInput(Unit) never restarts, so the gesture loop reads the latest callbacks through
    // these states instead of the first ones captured.
    val enabledState = rememberUpdatedState(enabled)
    val hasNeighborState = rememberUpdatedState(hasNeighbor)
    val canCommitState = rememberUpdatedState(canCommit)
    val onCommitState = rememberUpdatedState(onCommit)
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) {
                // Height of the swipe area in pixels.
                val h = size.height.toFloat()
                // Vertical movement needed before the drag is claimed.
                val slop = with(density) { 16.dp.toPx() }
                // Drag distance past which a release commits the switch.
                val commitPx = with(density) { 40.dp.toPx() }
                awaitEachGesture {
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    // Enabled is read only at touch-down, so changing it during a gesture does not
                    // affect that gesture.
                    if (!enabledState.value) return@awaitEachGesture
                    val id = down.id
                    var claimed = false
                    var total = 0f
                    while (true) {
                        val ev = awaitPointerEvent(PointerEventPass.Initial)
                        val c = ev.changes.firstOrNull { it.id == id } ?: break
                        if (ev.changes.size != 1) {
                            // Multi-touch: return a claimed drag to rest and give up the gesture.
                            if (claimed) {
                                scope.launch { dragY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f)) }
                            }
                            return@awaitEachGesture
                        }
                        if (!c.pressed) break
                        total = c.position.y - down.position.y
                        if (!claimed) {
                            // Below the slop a tap still falls through to the content.
                            if (abs(total) <= slop) continue
                            // Mostly horizontal drags are left to the content.
                            if (abs(c.position.x - down.position.x) > abs(total)) return@awaitEachGesture
                            claimed = true
                            // Stops a watchdog armed by the previous release from pulling this new
                            // drag back home.
                            snapJob?.cancel()
                        }
                        // Rubber-band resistance where there is no neighbor in that direction.
                        val shown = if (hasNeighborState.value(total < 0f)) total else total / 4f
                        scope.launch { dragY.snapTo(shown) }
                        // Consuming a claimed drag keeps the content from also scrolling with it.
                        c.consume()
                    }
                    if (!claimed) return@awaitEachGesture
                    // The direction comes from the final position only, not from the largest
                    // movement.
                    val next = total < 0f
                    if (abs(total) >= commitPx && hasNeighborState.value(next) && canCommitState.value(next)) {
                        switching = true
                        scope.launch {
                            // The content slides a full height off screen first. The switch is
                            // committed only after that, and the offset resets to 0 so the new
                            // content appears in place.
                            dragY.animateTo(if (next) -h else h, spring(dampingRatio = 0.9f, stiffness = 500f))
                            onCommitState.value(next)
                            dragY.snapTo(0f)
                            switching = false
                        }
                    } else {
                        scope.launch {
                            dragY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
                        }
                        // If the release spring is cut short, the watchdog returns the drag to 0
                        // after 400 ms.
                        armSnapBack()
                    }
                }
            }
    ) {
        val h = constraints.maxHeight.toFloat()
        // The next episode sits one screen below the content, the previous one above.
        @Composable
        fun follower(next: Boolean, off: Float) {
            Box(Modifier.fillMaxSize().offset { IntOffset(0, off.roundToInt()) }) {
                neighbor(next)
            }
        }
        // The next episode is composed only while dragging up. With h = 2000 and dragY = -300 it
        // sits at 1700.
        if (dragY.value < 0f && hasNeighbor(true)) follower(true, h + dragY.value)
        Box(Modifier.fillMaxSize().offset { IntOffset(0, dragY.value.roundToInt()) }) {
            content()
        }
        // The previous episode follows the drag from above. With dragY = 300 it sits at -1700.
        if (dragY.value > 0f && hasNeighbor(false)) follower(false, -h + dragY.value)
    }
}
