package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class FocusPhoneAfterDelay(
    private val phoneFocus: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Waits 350 ms before requesting focus on the phone field.
        delay(350)
        // Focus the phone field; a failed focus request is ignored.
        runCatching { phoneFocus.requestFocus() }
    }
}
