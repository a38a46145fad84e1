package cn.ixvalia.nikap.ui.account

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun readCode(
    s: MutableState<String>,
): String = s.value

private fun readStage(
    s: MutableState<Stage>,
): Stage = s.value

private fun readFailed(
    s: MutableState<Boolean>,
): Boolean = s.value

private fun setFailed(
    s: MutableState<Boolean>,
    v: Boolean,
) { s.value = v }

private fun readError(
    s: MutableState<String>,
): String = s.value

private fun readBusy(
    s: MutableState<Boolean>,
): Boolean = s.value

private fun setBusy(
    s: MutableState<Boolean>,
    v: Boolean,
) { s.value = v }

private fun readElapsed(
    s: MutableLongState,
): Long = s.longValue

private fun readDuration(
    s: MutableLongState,
): Long = s.longValue

private fun readVisible(
    s: MutableState<Boolean>,
): Boolean = s.value

private fun setVisible(
    s: MutableState<Boolean>,
    v: Boolean,
) { s.value = v }

internal fun readProgress(
    s: MutableFloatState,
): Float = s.floatValue

private fun readDone(
    s: MutableState<Boolean>,
): Boolean = s.value

private fun setDone(
    s: MutableState<Boolean>,
    v: Boolean,
) { s.value = v }

/**
 * 收起键盘并关闭面板，延迟后回调 onDismiss。
 * done 为 true 时不做任何处理。
 */
private fun close(
    done: Boolean,
    kb: SoftwareKeyboardController?,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Once done is true, closing does nothing, so onDismiss is never called a second time after
    // success.
    if (done) return
    kb?.hide()
    setVisible(visible, false)
    // onDismiss runs 300 ms after visible turns false, so the panel hides before the caller is
    // told.
    scope.launch {
        delay(300L)
        onDismiss()
    }
}

private fun fail(
    scope: CoroutineScope,
    view: View,
    stage: MutableState<Stage>,
    prog: Animatable<Float, AnimationVector1D>,
    err: MutableState<String>,
    failed: MutableState<Boolean>,
    shake: Animatable<Float, AnimationVector1D>,
    code: MutableState<String>,
    focus: FocusRequester,
    msg: String,
    clearCode: Boolean,
) {
    setStage(stage, Stage.ENTERING)
    // A later success then draws the check mark from 0.
    scope.launch { prog.snapTo(0f) } // 重置勾动画进度
    setError(err, msg)
    setFailed(failed, true)
    LoginHaptics.failure(view)
    scope.launch {
        // Snapping to 0 first lets repeated failures replay the shake from its start.
        shake.snapTo(0f)
        shake.animateTo(1f, tween(450, easing = LinearEasing))
    }
    // 延迟后清空验证码并重新聚焦输入框
    if (clearCode) {
        scope.launch {
            // 550 ms outlasts the 450 ms shake, so the code is cleared after the shake ends.
            delay(550L)
            setCode(code, "")
            // requestFocus can throw if the requester is not attached, and that must not cancel
            // the reset.
            runCatching { focus.requestFocus() }
        }
    }
}

/** 成功动画编排（gather → merge → done）。 */
private suspend fun playSuccess(
    view: View,
    scope: CoroutineScope,
    stage: MutableState<Stage>,
    prog: Animatable<Float, AnimationVector1D>,
) {
    setStage(stage, Stage.GATHER)
    LoginHaptics.select(view)
    delay(300L)
    setStage(stage, Stage.MERGE)
    delay(260L)
    setStage(stage, Stage.DONE)
    // 稍作延迟后播放勾动画
    scope.launch {
        // The check mark runs 120 + 380 = 500 ms after DONE. The closing 1050 ms delay outlasts
        // it, so the call returns about 1610 ms after it starts.
        delay(120L)
        prog.animateTo(
            1f,
            tween(380, easing = FastOutSlowInEasing),
        )
    }
    LoginHaptics.success(view)
    delay(1050L)
}
