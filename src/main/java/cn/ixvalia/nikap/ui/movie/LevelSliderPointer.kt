/*
 * Maps a press and vertical drag to a level from 0 to 1 until the pointer lifts or vanishes,
 * calling the callback held in State so the latest lambda runs.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.handleLevelSliderPointer(
    onChange: State<(Float) -> Unit>,
) {
    val down = awaitFirstDown()
    down.consume()
    // The top edge gives 1 and the bottom 0, so a quarter of the height down gives 0.75.
    onChange.value.invoke((1f - down.position.y / size.height).coerceIn(0f, 1f))
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()
        onChange.value.invoke((1f - change.position.y / size.height).coerceIn(0f, 1f))
    }
}
