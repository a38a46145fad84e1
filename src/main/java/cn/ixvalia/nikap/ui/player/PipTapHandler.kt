/*
 * Handles taps on the picture-in-picture window. Each double tap reads the current bounds from
 * latest, writes the new zoom into shared state and shifts the window through the x and y
 * animatables. It then passes all the positioning state to settle. A single tap only flips
 * controls and increments poke.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 画中画单击（显隐控制）/ 双击（小↔大切换）。
 */
internal class PipTapHandler(
    private val latest: State<PipBounds>,
    private val scope: CoroutineScope,
    private val zoom: MutableState<Float>,
    private val x: Animatable<Float, AnimationVector1D>,
    private val y: Animatable<Float, AnimationVector1D>,
    private val margin: Float,
    private val bottomPx: Float,
    private val minY: Float,
    private val controls: MutableState<Boolean>,
    private val poke: MutableState<Int>,
    private val onRight: MutableState<Boolean>,
    private val yFrac: MutableState<Float>,
) : PointerInputEventHandler {
    /**
     * Example: maxZoom 3, zoom 1 and baseWPx 200. The midpoint is 2, so zoom becomes 3 and dw is
     * 200. Moving x left by 200 keeps the widened window centred. Any zoom below the midpoint
     * jumps to the maximum.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        // 双击：在 1 与最大缩放之间切换，保持窗口中心不动，再归位贴边
        onDoubleTap = {
            val b = latest.value
            val old = zoom.value
            val newZ = if (old < (b.maxZoom + 1f) / 2f) b.maxZoom else 1f
            val dw = b.baseWPx * (newZ - old) / 2f
            val dh = b.baseHPx * (newZ - old) / 2f
            zoom.value = newZ
            scope.launch { x.snapTo(x.value - dw) }
            scope.launch {
                y.snapTo(y.value - dh)
                // settle runs only after the y snap finishes in this coroutine, while the x snap
                // is launched separately.
                settle(latest, x, margin, bottomPx, minY, y, scope, zoom, onRight, yFrac)
            }
        },
        // 单击：切换控制栏显隐，poke 计数加一
        onTap = {
            controls.value = !controls.value
            poke.value = poke.value + 1
        },
    )
}
