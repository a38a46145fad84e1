package cn.ixvalia.nikap.ui.account

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 提交验证码：verify 至少跑 [MIN_VERIFY_MS]，通过后收键盘、播成功动画再交给 onComplete；出错则 fail。 */
private fun submit(
    view: View, scope: CoroutineScope,
    state: MutableState<Stage>, onVerify: suspend (String) -> Any?, controller: SoftwareKeyboardController?,
    onComplete: suspend (Any?) -> Unit, check: Animatable<Float, AnimationVector1D>, error: MutableState<String?>,
    rejected: MutableState<Boolean>, shake: Animatable<Float, AnimationVector1D>, code: MutableState<String>,
    focus: FocusRequester, entered: String,
) {
    setStage(state, Stage.VERIFYING)
    LoginHaptics.tap(view)
    scope.launch {
        try {
            val start = System.currentTimeMillis()
            val verified = onVerify(entered)
            val elapsed = System.currentTimeMillis() - start
            // Example: if onVerify returns after 200 ms, this waits another 400 ms.
            if (elapsed < MIN_VERIFY_MS) delay(MIN_VERIFY_MS - elapsed) // 至少停留 MIN_VERIFY_MS
            controller?.hide()
            playSuccess(view, scope, state, check)
            try {
                onComplete(verified)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelling the scope ends the coroutine instead of
                // being reported through fail.
                throw e
            } catch (e: Exception) {
                // A failure inside onComplete is handled here rather than by the outer catch, so
                // fail receives false instead of true.
                fail(scope, view, state, check, error, rejected, shake, code, focus, e.errorText(), false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(scope, view, state, check, error, rejected, shake, code, focus, e.errorText(), true)
        }
    }
}

private const val MIN_VERIFY_MS = 600L

internal fun resendCode(
    scope: CoroutineScope,
    resending: MutableState<Boolean>,
    onResend: suspend () -> Long,
    view: View,
    retry: MutableLongState,
    now: MutableLongState,
    code: MutableState<String>,
    error: MutableState<String?>,
    rejected: MutableState<Boolean>,
    focus: FocusRequester,
) {
    // Taps while a resend is in flight are ignored, so only one onResend runs at a time.
    if (isResending(resending)) return
    setResending(resending, true)
    scope.launch {
        try {
            val next = onResend()
            setRetry(retry, next)
            setNow(now, System.currentTimeMillis())
            // A new code was sent, so the old entry and its error state are cleared.
            setCode(code, "")
            setError(error, null)
            setRejected(rejected, false)
            LoginHaptics.success(view)
            runCatching { focus.requestFocus() } // 把焦点拉回输入格
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(error, e.errorText())
            LoginHaptics.failure(view)
        } finally {
            // Runs on success, failure and cancellation, so resending never stays locked.
            setResending(resending, false)
        }
    }
}
