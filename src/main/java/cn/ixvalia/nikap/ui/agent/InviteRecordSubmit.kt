/*
 * Binds the typed invite code and toasts the result, then clears the input and reloads AgentStore;
 * any other exception is toasted as error text.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.ui.account.toast
import cn.ixvalia.nikap.ui.account.errorText

import java.util.concurrent.CancellationException

private suspend fun submitInviteRecord(context: Context, input: MutableState<String>, binding: MutableState<Boolean>) = try {
    toast(context, InviteState.bind(input.value))
    input.value = ""
    AgentStore.load()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    toast(context, errorText(e))
} finally {
    binding.value = false
}
