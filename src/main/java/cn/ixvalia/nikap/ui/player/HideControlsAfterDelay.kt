/*
 * Turns the controls off after three seconds, but only if they were visible when called.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideControlsAfterDelay(controls: MutableState<Boolean>) {
    if (controls.value) {
        delay(3000)
        controls.value = false
    }
}
