/*
 * Waits 1500 ms, then clears the copied flag; cancellation during the wait leaves it true.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun resetInviteCopied(copied: MutableState<Boolean>) = delay(1500).also {
    copied.value = false
}
