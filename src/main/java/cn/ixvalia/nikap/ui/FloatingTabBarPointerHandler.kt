/*
 * Turns touches on a floating tab bar into tab selections. Each gesture maps the down x to a tab
 * with indexAt, then waits up to 180 ms. A quick release selects that tab at once. Holding, or
 * moving sideways past touch slop, starts a drag preview that writes pressed and dragX, ticks
 * whenever the hovered tab changes, and on release clears both states and selects the tab under
 * the last x.
 */
package cn.ixvalia.nikap.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/** 悬浮 Tab 栏手势：短按直接选中；按住或拖动进入拖动预览，命中目标变化震动，松手提交。 */
internal class FloatingTabBarPointerHandler(
    private val tabs: List<Tab>,
    private val selected: Int,
    private val view: View,
    private val onSelect: (Int) -> Unit,
    private val density: Density,
    private val inset: Float,
    private val itemW: Float,
    private val rtl: Boolean,
    private val pressed: MutableState<Boolean>,
    private val dragX: MutableState<Float?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets a down already consumed by another handler still
            // start a gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startIndex = indexAt(
                density, inset, itemW, tabs, rtl, down.position.x
            )
            var x = down.position.x
            // null：按住超时；true：拖动超过 touchSlop；false：松手或指针消失
            val longPress = withTimeoutOrNull(180L) {
                var event = awaitPointerEvent()
                while (true) {
                    val change = event.changes.firstOrNull { it.id == down.id }
                        ?: return@withTimeoutOrNull false
                    if (!change.pressed) return@withTimeoutOrNull false
                    // x tracks the latest position, so the preview starts where the finger is
                    // rather than at the down point.
                    x = change.position.x
                    // Only horizontal distance counts: with a slop of 8 px, moving from 100 to 109
                    // enters the preview.
                    if (abs(change.position.x - down.position.x) >
                        viewConfiguration.touchSlop
                    ) {
                        return@withTimeoutOrNull true
                    }
                    event = awaitPointerEvent()
                }
                @Suppress("UNREACHABLE_CODE")
                false
            }

            // Only false is a tap; null (timeout) and true both fall through to the preview.
            if (longPress == false) {
                val tab = tabs[startIndex]
                if (tab.tag != selected) {
                    // 只有选中变化时才震动。
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                onSelect(tab.tag)
                return@awaitEachGesture
            }

            pressed.value = true
            dragX.value = x
            // 进入拖动预览时震动一下。
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            var hovered = indexAt(density, inset, itemW, tabs, rtl, x)
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    x = change.position.x
                    break
                }
                x = change.position.x
                dragX.value = x
                // Consuming each move keeps other pointer handlers from also reacting to the drag.
                change.consume()
                val current = indexAt(density, inset, itemW, tabs, rtl, x)
                if (current != hovered) {
                    hovered = current
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            // Commits the tab under the final x, which is the release position, or the last move
            // if the pointer vanished.
            val commit = tabs[indexAt(density, inset, itemW, tabs, rtl, x)]
            pressed.value = false
            dragX.value = null
            onSelect(commit.tag)
        }
    }
}

/** Index of the tab under pointer x (px), with [inset] and [itemW] in dp and [density] px per dp, clamped to the tabs; mirrored in RTL. */
internal fun indexAt(density: Float, inset: Float, itemW: Float, tabs: List<Tab>, rtl: Boolean, x: Float): Int {
    // tabs must be non-empty, since coerceIn(0, -1) throws. Example: density 2, inset 8, itemW 60,
    // x 200 gives (100 - 8) / 60 = 1.53, so index 1; x 10 gives -0.05, which truncates to 0.
    val i = ((x / density - inset) / itemW).toInt().coerceIn(0, tabs.size - 1)
    // With 4 tabs, index 1 mirrors to 4 - 1 - 1 = 2.
    return if (rtl) tabs.size - 1 - i else i
}
