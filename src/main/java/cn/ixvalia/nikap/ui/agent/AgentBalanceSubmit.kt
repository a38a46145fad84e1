/*
 * Runs AgentStore.withdraw and writes either the translated confirmation or an error text into
 * message, clearing submitting however it ends.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.errorText
import java.util.concurrent.CancellationException

internal suspend fun submitAgentBalance(message: MutableState<String>, submitting: MutableState<Boolean>) {
    try {
        AgentStore.withdraw()
        message.value = tr("ئىلتىماس سۇنۇلدى، خىزمەتچىلەر تەكشۈرگەندىن كېيىن پۇل ئەۋەتىلىدۇ.")
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown, since the generic catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        message.value = errorText(e)
    } finally {
        submitting.value = false
    }
}
