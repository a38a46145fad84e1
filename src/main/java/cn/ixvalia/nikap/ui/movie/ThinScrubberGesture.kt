/*
 * Handles one press on the thin progress bar, mapping pointer x across the bar's width to a seek
 * time.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/**
 * 薄进度条的按住拖拽 seek —— 按下即开拖并消费事件。拖动中只改显示的进度，松手才一次 seek。
 * 时长未知（≤ 0）时不处理。
 */
suspend fun AwaitPointerEventScope.thinScrubberGesture(pb: State<ShortPlayback>, state: ControlsState) {
    // A press already consumed elsewhere still starts the drag; with unknown duration it is left
    // unconsumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    val duration = pb.value.displayDuration
    if (duration <= 0) return
    down.consume()

    // Width is clamped to at least 1 to avoid division by zero; for example, x=150 on width 300
    // with duration 120 gives 60 seconds.
    val width = size.width.toFloat().coerceAtLeast(1f)
    state.seeking = true
    state.seekSeconds = (down.position.x / width).coerceIn(0f, 1f) * duration
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        change.consume()
        state.seekSeconds = (change.position.x / width).coerceIn(0f, 1f) * duration
    }
    pb.value.seekTo(state.seekSeconds)
    state.seeking = false
    state.poke()
}
