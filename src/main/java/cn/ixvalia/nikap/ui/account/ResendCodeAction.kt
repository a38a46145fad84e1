/*
 * Asks for a new SMS code for SmsState.sentTo and records when the next resend is allowed. A
 * private helper bundles resendCode with the screen's state holders into a no-argument callback.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.focus.FocusRequester
import cn.ixvalia.nikap.core.Account

internal class ResendCodeAction {
    suspend operator fun invoke(): Long {
        // If sendCode throws, retryAt is left unchanged, because it is set only after this call
        // returns.
        Account.sendCode(SmsState.sentTo)
        // Next resend is allowed one minute from now.
        SmsState.retryAt = System.currentTimeMillis() + 60_000L
        // Returns the stored deadline, so a call made at 1,000,000 ms returns 1,060,000.
        return SmsState.retryAt
    }
}

/** 重发验证码。 */
private fun resendCodeAction(
	scope: kotlinx.coroutines.CoroutineScope,
	resending: androidx.compose.runtime.MutableState<Boolean>,
	resend: suspend () -> Long,
	view: android.view.View,
	retry: androidx.compose.runtime.MutableLongState,
	now: androidx.compose.runtime.MutableLongState,
	code: androidx.compose.runtime.MutableState<String>,
	error: androidx.compose.runtime.MutableState<String?>,
	rejected: androidx.compose.runtime.MutableState<Boolean>,
	focus: FocusRequester,
): () -> Unit = { resendCode(scope, resending, resend, view, retry, now, code, error, rejected, focus) }
