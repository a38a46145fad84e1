/*
 * Provides the pointer handling for the hot video controls as extensions on Compose pointer
 * scopes. hotPauseGesture handles a single tap. hotProgressDragHandler loops over drag-to-seek
 * gestures and writes results into state holders the caller owns. Both consume the changes they
 * handle.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles one gesture per call, so the caller must call it again for later taps.
 */
internal suspend fun AwaitPointerEventScope.hotPauseGesture(onToggle: () -> Unit) {
    val down = awaitFirstDown()
    // 吃掉按下，正常抬起时才切换暂停。
    down.consume()
    if (waitForUpOrCancellationCompat()) onToggle()
}

/**
 * 底轨上直接拖动看任何位置：pointer 落点 x/width = 目标比例。拖动中只改 dragFraction，
 * 抬起才 seekTo 一次，不在拖动中 seekTo。
 */
internal suspend fun PointerInputScope.hotProgressDragHandler(
    video: HotVideo,
    width: MutableFloatState,
    duration: MutableLongState,
    settling: MutableState<Float?>,
    dragFraction: MutableState<Float?>,
    position: MutableLongState,
    seekTicket: MutableIntState,
) {
    awaitEachGesture {
        // Width is refreshed at each gesture start and kept at least 1, so the divisions below
        // never divide by zero.
        width.floatValue = size.width.toFloat().coerceAtLeast(1f)
        val down = awaitFirstDown()
        down.consume()
        // With an unknown duration the press is consumed but nothing is dragged.
        if (duration.longValue <= 0) return@awaitEachGesture
        // Clears any previous settle value so the bar follows the finger at once.
        settling.value = null
        dragFraction.value = (down.position.x / width.floatValue).coerceIn(0f, 1f)
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // 按住期间跟手更新比例。
            if (change != null && change.pressed) {
                dragFraction.value = (change.position.x / width.floatValue).coerceIn(0f, 1f)
                change.consume()
            } else {
                change?.consume() // 抬起：吃掉它
                break
            }
        }
        // Example: frac 0.25 with duration 200000 seeks to 50000 and stores it as position before
        // the next poll.
        dragFraction.value?.let { frac ->
            if (duration.longValue > 0) {
                settling.value = frac
                val target = (frac * duration.longValue).toLong()
                position.longValue = target
                video.player.seekTo(target)
                seekTicket.intValue = seekTicket.intValue + 1
            }
        }
        dragFraction.value = null
    }
}
