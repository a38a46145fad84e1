package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.focus.FocusRequester

/** 重发验证码。 */
private fun resendCodeAction(
	scope: kotlinx.coroutines.CoroutineScope,
	resending: androidx.compose.runtime.MutableState<Boolean>,
	resend: suspend () -> Long,
	view: android.view.View,
	retry: androidx.compose.runtime.MutableLongState,
	now: androidx.compose.runtime.MutableLongState,
	code: androidx.compose.runtime.MutableState<String>,
	error: androidx.compose.runtime.MutableState<String>,
	rejected: androidx.compose.runtime.MutableState<Boolean>,
	focus: FocusRequester,
): () -> Unit = { verifyCodeSheetResendCode(scope, resending, resend, view, retry, now, code, error, rejected, focus) }
