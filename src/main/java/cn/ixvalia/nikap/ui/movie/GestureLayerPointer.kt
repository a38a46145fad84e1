/*
 * Classifies one pointer gesture on the player surface and acts on it through the shared
 * ControlsState and the ShortPlayback read at press time. Within 350 ms of the first down, a lift
 * counts as a tap that toggles the controls. A mostly horizontal move starts seeking, and any
 * other move is ignored. Holding still while playing starts a temporary speed-up that drag
 * distance can adjust.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.handleGestureLayerPointer(
    pbState: State<ShortPlayback>,
    state: ControlsState,
) {
    // requireUnconsumed = false lets the gesture start even if a child already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val pb = pbState.value
    val start = down.position
    val slop = 14.dp.toPx()
    var mode = 0 // 0 未定 / 1 拖进度 / 2 倍速按住 / -1 不处理
    // Yields false if the pointer lifted or vanished, true once it moved past slop, and null if
    // 350 ms passed with neither.
    val finished = withTimeoutOrNull(350) {
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull false
            if (!change.pressed) return@withTimeoutOrNull false
            val delta = change.position - start
            if (abs(delta.x) > slop || abs(delta.y) > slop) {
                // 锁定时不进入拖进度
                val unlocked = !state.locked
                mode = when {
                    // Horizontal means x exceeds 1.5 times y, e.g. 30 px across and 15 px down
                    // qualifies; touches within 24 dp of the left edge never seek.
                    abs(delta.x) > abs(delta.y) * 1.5f && start.x > 24.dp.toPx() && pb.displayDuration > 0 && unlocked -> 1
                    else -> -1
                }
                return@withTimeoutOrNull true
            }
        }
    }
    // 抬起 = 单击：先关速度面板，再切换控件显隐
    if (finished == false) {
        state.speedOpen = false
        if (state.visible) state.visible = false else state.show()
        return
    }

    // 时限内没有移动：正在播放且未锁定时进入按住倍速
    if (finished == null && mode == 0) {
        mode = if (pb.isPlaying && !state.locked) 2 else -1
    }

    when {
        // 拖进度：按下即显示预览位置，松手才真正跳转
        mode == 1 -> {
            state.swipeStart = pb.position
            state.seekSeconds = pb.position
            state.swipeSeeking = true
            state.seeking = true
            state.show()
            // Clamping to 1 avoids dividing by zero; dragging the full width moves one whole
            // displayDuration.
            val width = size.width.toFloat().coerceAtLeast(1f)
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                if (change?.pressed != true) break
                change.consume()
                val displayDuration = pb.displayDuration
                val ratio = (change.position.x - start.x) / width
                // E.g. from 100 s with a duration of 600, a quarter-width drag right previews 250
                // s; the result is clamped to 0..duration.
                state.seekSeconds = (state.swipeStart + ratio.toDouble() * displayDuration)
                    .coerceIn(0.0, displayDuration)
            }
            // Seeks once on release to the last preview value, then clears the seeking flags.
            pb.seekTo(state.seekSeconds)
            state.swipeSeeking = false
            state.seeking = false
            state.poke()
        }
        // 按住倍速：松开后回到设定的速度
        mode == 2 -> {
            state.holdRate = 2f
            pb.player.setPlaybackSpeed(2f)
            var trackStartX: Float? = null
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                if (change?.pressed != true) break
                change.consume()
                // 长按后滑动：右滑超过 40dp = 三倍速，左滑超过 40dp = 0.5 倍速，
                // 其余两倍速。以第一次移动事件的位置为基准
                val reference = trackStartX ?: change.position.x.also { trackStartX = it }
                val dragX = change.position.x - reference
                val target = when {
                    dragX > 40.dp.toPx() -> 3f
                    dragX < -40.dp.toPx() -> 0.5f
                    else -> 2f
                }
                // Calls the player only when the tier changes, not on every move event.
                if (target != state.holdRate) {
                    state.holdRate = target
                    pb.player.setPlaybackSpeed(target)
                }
            }
            // Goes back to the configured state.speed and clears holdRate once the finger lifts.
            pb.player.setPlaybackSpeed(state.speed)
            state.holdRate = null
        }
        // 其他情况不处理
        else -> Unit
    }
}
