/*
 * Moves and resizes a floating window by touch: during a gesture, pans and pinch-zooms are applied
 * right away, and when every finger lifts, settle docks the window to a side. The x and y
 * Animatables hold the window's top-left corner and are snapped during the gesture, then animated
 * once it settles. The zoom state scales the base size taken from the latest PipBounds. settle
 * also saves onRight and yFrac, which snapFloatingWindow reads to put the window back after its
 * limits change.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FloatingWindowGestureHandler(
    private val latest: State<PipBounds>,
    private val x: Animatable<Float, AnimationVector1D>,
    private val y: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val zoom: MutableState<Float>,
    private val margin: Float,
    private val bottomPx: Float,
    private val minY: Float,
    private val onRight: MutableState<Boolean>,
    private val yFrac: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var event = awaitPointerEvent()
            // Loops until no pointer is pressed; events with no zoom and no pan change nothing and
            // are not consumed.
            while (event.changes.any { it.pressed }) {
                val zoomChange = event.calculateZoom()
                val pan = event.calculatePan()
                if (zoomChange != 1f || pan != Offset.Zero) {
                    val b = latest.value
                    val oldZoom = zoom.value
                    // The scale stays between 0.6 and the current bounds' maxZoom, so pinching
                    // past either limit stops resizing.
                    val newZoom = (oldZoom * zoomChange).coerceIn(0.6f, b.maxZoom)
                    var nx = x.value + pan.x
                    var ny = y.value + pan.y
                    if (newZoom != oldZoom) { // 以捏合的中心为锚点缩放
                        val c = event.calculateCentroid()
                        if (c != Offset.Unspecified) {
                            // The local point under the fingers moves to c·new/old after scaling,
                            // so shifting by c·k keeps it under the fingers; going from zoom 1 to
                            // 1.2 with c.x = 100 gives k = -0.2 and nx moves by -20.
                            val k = 1f - newZoom / oldZoom
                            nx += c.x * k
                            ny += c.y * k
                        }
                        zoom.value = newZoom
                    }
                    val w = b.baseWPx * zoom.value
                    val h = b.baseHPx * zoom.value
                    // coerceAtLeast(0f) keeps the range valid when the window is wider or taller
                    // than the screen, because coerceIn throws if its minimum exceeds its maximum.
                    val clx = nx.coerceIn(0f, (b.screenW - w).coerceAtLeast(0f))
                    val cly = ny.coerceIn(0f, (b.screenH - h).coerceAtLeast(0f))
                    // snapTo suspends, so it is launched separately and the loop keeps reading
                    // pointer events.
                    scope.launch { x.snapTo(clx) }
                    scope.launch { y.snapTo(cly) }
                    event.changes.forEach { it.consume() }
                }
                event = awaitPointerEvent()
            }
            // Called once per gesture, after all pointers are released.
            settle(latest, x, margin, bottomPx, minY, y, scope, zoom, onRight, yFrac)
        }
    }
}

/**
 * Docks the window to the nearer side edge and keeps its top between minY and the area reserved at
 * the bottom; the side and the relative height are kept so a resize can put it back.
 */
internal fun settle(
    latest: State<PipBounds>,
    x: Animatable<Float, AnimationVector1D>,
    margin: Float,
    bottomPx: Float,
    minY: Float,
    y: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    zoom: MutableState<Float>,
    onRight: MutableState<Boolean>,
    yFrac: MutableState<Float>,
) {
    val b = latest.value
    val w = b.baseWPx * zoom.value
    val h = b.baseHPx * zoom.value
    // The window's centre picks the side: with screenW 1080, w 300 and x 500, the centre is 650,
    // past 540, so it docks at 780 minus margin.
    val targetX = if (x.value + w / 2f < b.screenW / 2f) margin else (b.screenW - w - margin).coerceAtLeast(margin)
    // The bottom limit leaves bottomPx free and never falls below minY, so a tall window still has
    // a valid range.
    val maxY = (b.screenH - h - bottomPx).coerceAtLeast(minY)
    val targetY = y.value.coerceIn(minY, maxY)
    // The extra 1px makes a window pushed to the left margin count as left, including when the
    // right target collapses to margin.
    onRight.value = targetX > margin + 1f
    // yFrac runs from 0 at minY to 1 at maxY; it is 0 when there is no vertical room, which avoids
    // dividing by zero.
    yFrac.value = if (maxY > minY) (targetY - minY) / (maxY - minY) else 0f
    scope.launch { x.animateTo(targetX, spring(dampingRatio = 0.8f)) }
    scope.launch { y.animateTo(targetY, spring(dampingRatio = 0.8f)) }
}
