/*
 * Runs a bottom sheet where the user types a four-digit verification code: a dimmed backdrop, a
 * draggable card, a hidden text field drawn as four boxes, an error caption and a resend row with
 * a countdown. VerifyCodeSheet owns every state holder and passes them, with the caller's suspend
 * callbacks, to plain helper functions. submit calls verify, and playSuccess then steps the stage
 * through GATHER, MERGE and DONE before complete runs; fail puts the stage back to ENTERING,
 * shakes the boxes and shows the message. The single stage value controls what the input accepts
 * and how each CodeBox is placed, rotated, tinted and outlined. resendCode and a one-second clock
 * keep the countdown tied to an absolute deadline, and close hides the keyboard, starts the exit
 * animation and reports the dismissal 300 ms later.
 */
package cn.ixvalia.nikap.ui.account

import android.graphics.Matrix
import android.graphics.SweepGradient
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.movie.MovieDebug
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Code length used to filter input, to decide when to submit and to set how many boxes are drawn;
 * the four Fan angles, the 1.5 centre offset in CodeBox and the last-box index of 3 in BoxRow are
 * written for four boxes.
 */
private const val LENGTH = 4

/**
 * Together with BoxGap this width gives the 74dp slot that CodeBox uses to pull the boxes toward
 * the centre.
 */
private val BoxW = 60.dp
private val BoxH = 64.dp
private val BoxGap = 14.dp
/** 每张卡牌的扇形角度（度）。 */
private val Fan = floatArrayOf(-10f, -4f, 3f, 9f)
/**
 * Success colour shared by the card glow, the DONE stroke and glow of a box, and the tick circle
 * in Card.
 */
private val Green = Color(0.24f, 0.8f, 0.45f)
/**
 * 16dp corners; the glow in CodeBox and the outline in boxTrace are drawn with the same 16dp
 * radius so they follow this shape.
 */
private val BoxShape = RoundedCornerShape(16.dp)

/**
 * Chooses the spring for a box's offset, rotation and DONE scale from the stage being animated
 * toward, so each success phase settles with its own pair of iosSpring arguments; ENTERING,
 * VERIFYING and any other stage fall to the last branch.
 */
private fun <T> stageSpring(stage: Stage): AnimationSpec<T> = when (stage) {
    Stage.GATHER -> iosSpring(0.36f, 0.72f)
    Stage.MERGE -> iosSpring(0.3f, 0.7f)
    Stage.DONE -> iosSpring(0.45f, 0.58f)
    else -> iosSpring(0.35f, 0.75f)
}

/**
 * 底部弹出的验证码输入底盖。
 * [retryAt] = 重发倒计时的绝对截止时刻(epoch ms)。
 */
@Composable
fun VerifyCodeSheet(
    phone: String,
    /** 重发倒计时的绝对截止时刻(epoch ms)。 */
    retryAt: Long,
    /** 重发验证码。 */
    resend: suspend () -> Long,
    /** 核对验证码。 */
    verify: suspend (String) -> Any?,
    /** 核对通过后的收尾（关盖也由它负责）。 */
    complete: suspend (Any?) -> Unit,
    /** 关闭本底盖。 */
    dismiss: () -> Unit,
) {
    val view = LocalView.current
    val density = LocalDensity.current
    val controller = LocalSoftwareKeyboardController.current
    // Every helper below launches its coroutines in this scope, so pending delays and animations
    // are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Starts at ENTERING; only submit, playSuccess and fail change it.
    val stage = remember { mutableStateOf(Stage.ENTERING) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Marks a failed attempt: the boxes turn red and no caret shows until a digit is typed or a
    // resend succeeds.
    val rejected = remember { mutableStateOf(false) }
    val resending = remember { mutableStateOf(false) }
    val focused = remember { mutableStateOf(false) }
    // 绝对截止时刻
    val retry = remember { mutableLongStateOf(retryAt) }
    // Both retry and this clock are seeded only once, so a different retryAt from a later
    // recomposition is not picked up; only resendCode moves the deadline.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // 首帧 false → 进入后置 true，触发入场动画
    val presented = remember { mutableStateOf(false) }
    // Downward drag offset in pixels, applied as a translation and handed to settleDrag on
    // release.
    val dragY = remember { mutableFloatStateOf(0f) }
    // shake runs from 0 to 1 on each failure and BoxRow turns it into a sideways wobble; check
    // runs from 0 to 1 after DONE and scales in the tick.
    val shake = remember { Animatable(0f) }
    val check = remember { Animatable(0f) }

    // Any stage other than ENTERING counts as in flight. It locks the field, blocks closing and
    // gathers the boxes.
    val inFlight = stage.value != Stage.ENTERING
    // Whole seconds left, rounded up: with a deadline of 10,500 ms and a clock of 9,000 ms, 1.5 s
    // shows as 2. A deadline already in the past gives a negative value, clamped to 0, which
    // enables the resend button.
    val countdown = ceil((retry.longValue - now.longValue) / 1000.0).toInt().coerceAtLeast(0)
    // 两端加 LRM，号码在 RTL 环境下也按原顺序显示
    val maskPhone = "\u200e" + (if (phone.length == 11) {
        // An 11-character number keeps its first three and last four characters, so 13812345678
        // becomes 138****5678; numbers of any other length are shown unmasked.
        phone.take(3) + "****" + phone.takeLast(4)
    } else {
        phone
    }) + "\u200e"

    // 倒计时按绝对截止时刻计算，每秒刷新一次当前时间。
    LaunchedEffect(Unit) {
        // The loop only ends when the effect is cancelled as the sheet leaves composition; between
        // ticks the countdown can lag the real time by up to one second.
        while (true) {
            delay(1000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Both effects are keyed on Unit, so each starts once when the sheet enters composition and is
    // not restarted by recompositions.
    LaunchedEffect(Unit) {
        presented.value = true
        delay(250)
        // Focus is requested 250 ms after the enter animation starts; runCatching keeps a throw
        // from requestFocus, such as when the field is not attached yet, from escaping the effect.
        runCatching { focusRequester.requestFocus() }
    }
    // 系统返回同走关盖。
    BackHandler { close(inFlight, controller, scope, presented, dismiss) }

    // The scrim alpha springs between 0 and 0.55 with presented, so it fades out together with the
    // card when close clears presented.
    val scrimAlpha by animateFloatAsState(if (presented.value) 0.55f else 0f, iosSpring(0.45f, 0.85f), label = "scrim")

    // Tapping the dim area closes the sheet unless a submission is in flight; the card swallows
    // its own taps, so they never reach this handler.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha))
            .tap { close(inFlight, controller, scope, presented, dismiss) },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The offset lambdas return the full height, so the card slides in from below the bottom
        // edge and leaves the same way.
        AnimatedVisibility(
            visible = presented.value,
            enter = slideInVertically(iosSpring(0.45f, 0.85f)) { it } + fadeIn(),
            exit = slideOutVertically(iosSpring(0.35f, 0.9f)) { it } + fadeOut(),
        ) {
            // Dragging only moves the sheet downwards from its resting position.
            val dragState = rememberDraggableState { delta ->
                if (!inFlight) dragY.floatValue = (dragY.floatValue + delta).coerceAtLeast(0f)
            }
            // imePadding lifts the card above the keyboard; the drag offset is applied inside
            // graphicsLayer, so moving the card does not re-measure the layout.
            Box(
                Modifier
                    .imePadding()
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 10.dp)
                    .graphicsLayer { translationY = dragY.floatValue }
                    .draggable(
                        dragState,
                        Orientation.Vertical,
                        onDragStopped = { v -> settleDrag(density, inFlight, dragY, controller, scope, presented, dismiss, v) },
                    ),
            ) {
                // Card receives plain values read here plus callbacks; every write goes back
                // through those callbacks to the state holders above.
                Card(
                    stage.value,
                    code.value,
                    error.value,
                    rejected.value,
                    countdown,
                    resending.value,
                    focused.value,
                    maskPhone,
                    shake.value,
                    check.value,
                    focusRequester,
                    { v ->
                        // Keep only digits, capped at the code length; a full code is submitted right away.
                        val digits = v.filter { it in '0'..'9' }.take(LENGTH)
                        // The error is cleared only when at least one digit remains, so deleting
                        // the last digit leaves a shown error in place.
                        if (digits.isNotEmpty()) {
                            error.value = null
                            rejected.value = false
                        }
                        code.value = digits
                        // Input such as 12a34 filters to 1234 and is submitted at once. The stage
                        // check stops a second full value from submitting while a check runs,
                        // because submit moves the stage off ENTERING before it does anything
                        // else.
                        if (digits.length == LENGTH && stage.value == Stage.ENTERING) {
                            submit(view, scope, stage, verify, controller, complete, check, error, rejected, shake, code, focusRequester, digits)
                        }
                    },
                    { focused.value = it },
                    { resendCode(scope, resending, resend, view, retry, now, code, error, rejected, focusRequester) },
                    { close(inFlight, controller, scope, presented, dismiss) },
                )
            }
        }
    }
}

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

/**
 * These setters let the non-composable helpers write into the state holders they receive.
 */
private fun setStage(s: MutableState<Stage>, v: Stage) { s.value = v }

private fun setError(s: MutableState<String?>, v: String?) { s.value = v }

private fun setCode(s: MutableState<String>, v: String) { s.value = v }

private fun setRetry(s: MutableLongState, v: Long) { s.longValue = v }

private fun setNow(s: MutableLongState, v: Long) { s.longValue = v }

internal fun readDragOffset(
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
 * busy 为 true 时不做任何处理。
 */
internal fun close(
    busy: Boolean,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    visible: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Once busy is true, closing does nothing, so onDismiss is never called a second time after
    // success.
    if (busy || !readVisible(visible)) return
    // The keyboard is hidden before the exit starts, so imePadding releases the card as it slides
    // away.
    keyboard?.hide()
    // Clearing visible starts the AnimatedVisibility exit and the scrim fade; it also makes any
    // later call return early, so one close leads to one onDismiss.
    setVisible(visible, false)
    scope.launch {
        // onDismiss runs 300 ms after the exit starts, which gives the card time to slide out
        // before the caller removes the sheet.
        delay(300L)
        onDismiss()
    }
}

/**
 * Handles a rejected code or a failed complete: it returns the stage to ENTERING, which re-enables
 * the field and brings the boxes back from the tick, shows msg in red, plays the failure haptic
 * and shakes the boxes; with clearCode it also empties the code afterwards.
 */
private fun fail(
    scope: CoroutineScope,
    view: View,
    stage: MutableState<Stage>,
    check: Animatable<Float, AnimationVector1D>,
    err: MutableState<String?>,
    failed: MutableState<Boolean>,
    shake: Animatable<Float, AnimationVector1D>,
    code: MutableState<String>,
    focus: FocusRequester,
    msg: String,
    clearCode: Boolean,
) {
    setStage(stage, Stage.ENTERING)
    // The check progress is reset so that a later success draws the tick from zero again.
    scope.launch { check.snapTo(0f) } // 重置勾动画进度
    setError(err, msg)
    setFailed(failed, true)
    LoginHaptics.failure(view)
    scope.launch {
        // Snapping back to 0 restarts the wobble on repeated failures; over 450 ms, BoxRow's sine
        // completes two full swings and ends centred.
        shake.snapTo(0f)
        shake.animateTo(1f, tween(450, easing = LinearEasing))
    }
    // 延迟后清空验证码并重新聚焦输入框
    if (clearCode) {
        scope.launch {
            // The 550 ms wait lets the 450 ms shake finish, with 100 ms to spare, before the boxes
            // empty; the error text and the rejected flag stay set.
            delay(550L)
            setCode(code, "")
            runCatching { focus.requestFocus() }
        }
    }
}

/** 成功动画编排（gather → merge → done）。 */
private suspend fun playSuccess(
    view: View,
    scope: CoroutineScope,
    stage: MutableState<Stage>,
    check: Animatable<Float, AnimationVector1D>,
) {
    // Timeline from the call: GATHER at 0 ms, MERGE at 300 ms, DONE at 560 ms, tick animation from
    // 680 ms to 1,060 ms, and return at about 1,610 ms. After the return, submit calls complete.
    setStage(stage, Stage.GATHER)
    LoginHaptics.select(view)
    delay(300L)
    setStage(stage, Stage.MERGE)
    delay(260L)
    setStage(stage, Stage.DONE)
    // 稍作延迟后播放勾动画
    scope.launch {
        delay(120L)
        check.animateTo(
            1f,
            tween(380, easing = FastOutSlowInEasing),
        )
    }
    LoginHaptics.success(view)
    // This wait runs alongside the tick animation launched above and keeps the finished card on
    // screen before complete runs.
    delay(1050L)
}

/** 提交验证码：verify 至少跑 [MIN_VERIFY_MS]，通过后收键盘、播成功动画再交给 onComplete；出错则 fail。 */
private fun submit(
    view: View, scope: CoroutineScope,
    state: MutableState<Stage>, onVerify: suspend (String) -> Any?, controller: SoftwareKeyboardController?,
    onComplete: suspend (Any?) -> Unit, check: Animatable<Float, AnimationVector1D>, error: MutableState<String?>,
    rejected: MutableState<Boolean>, shake: Animatable<Float, AnimationVector1D>, code: MutableState<String>,
    focus: FocusRequester, entered: String,
) {
    // The stage changes synchronously, before the coroutine starts, so the field disables and the
    // ENTERING check in the input callback blocks a resubmission at once.
    setStage(state, Stage.VERIFYING)
    LoginHaptics.tap(view)
    scope.launch {
        try {
            val start = System.currentTimeMillis()
            // Any exception from verify counts as a rejection and reaches the outer catch, which
            // clears the code.
            val verified = onVerify(entered)
            val elapsed = System.currentTimeMillis() - start
            // A verify that returns after 200 ms waits another 400 ms; one that takes 900 ms adds
            // no wait.
            if (elapsed < MIN_VERIFY_MS) delay(MIN_VERIFY_MS - elapsed) // 至少停留 MIN_VERIFY_MS
            controller?.hide()
            playSuccess(view, scope, state, check)
            try {
                // complete runs only after the success animation. An exception from it goes to
                // fail with clearCode false, so the digits stay in the boxes and the stage returns
                // to ENTERING.
                onComplete(verified)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(scope, view, state, check, error, rejected, shake, code, focus, errorText(e), false)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition ends the flow instead of
            // showing an error.
            throw e
        } catch (e: Exception) {
            fail(scope, view, state, check, error, rejected, shake, code, focus, errorText(e), true)
        }
    }
}

/**
 * Lower bound, in milliseconds, on the VERIFYING phase; the traced outlines in CodeBox play for at
 * least this long.
 */
private const val MIN_VERIFY_MS = 600L

/**
 * Requests a new code and ignores calls while one is running. On success it stores the returned
 * absolute deadline and resets the code, the error and the rejected flag. On failure it keeps the
 * old deadline and the typed code and only shows the error.
 */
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
    if (readBusy(resending)) return
    setBusy(resending, true)
    scope.launch {
        try {
            // onResend returns the next deadline in epoch milliseconds, the same unit as retryAt.
            val next = onResend()
            setRetry(retry, next)
            // Refreshing the clock at once makes the countdown jump to the new value instead of
            // waiting for the next one-second tick.
            setNow(now, System.currentTimeMillis())
            setCode(code, "")
            setError(error, null)
            setFailed(rejected, false)
            LoginHaptics.success(view)
            runCatching { focus.requestFocus() } // 把焦点拉回输入格
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(error, errorText(e))
            LoginHaptics.failure(view)
        } finally {
            // finally clears the busy flag after success, failure and cancellation alike, so the
            // resend button can be used again.
            setBusy(resending, false)
        }
    }
}


/**
 * Lays out the card from the values it is given: drag handle, a title and subtitle that swap when
 * done, the boxes or a green tick circle, the error line, the resend row and a close button. It
 * keeps no state of its own besides its animations.
 */
@Composable
private fun Card(
    stage: Stage,
    code: String,
    error: String?,
    rejected: Boolean,
    remaining: Int,
    resending: Boolean,
    focused: Boolean,
    masked: String,
    shake: Float,
    check: Float,
    focus: FocusRequester,
    onCode: (String) -> Unit,
    onFocus: (Boolean) -> Unit,
    onResend: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = Cinema.colors
    // closing is true for VERIFYING and the success stages alike, and it becomes false again once
    // fail sets ENTERING.
    val closing = stage != Stage.ENTERING
    val done = stage == Stage.DONE

    // 完成时卡片中心泛起绿光；关闭阶段关闭按钮淡出；完成后重发行变淡
    val cardShape = RoundedCornerShape(30.dp)
    // All three values animate over 350 ms, so the glow, the close button fade and the dimming of
    // the resend row move together.
    val glow by animateFloatAsState(if (done) 1f else 0f, tween(350), label = "glow")
    val contentAlpha by animateFloatAsState(if (closing) 0f else 1f, tween(350), label = "close")
    val resendAlpha by animateFloatAsState(if (done) 0.35f else 1f, tween(350), label = "resend")

    Box(
        modifier = Modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .shadow(30.dp, cardShape,
                ambientColor = Color.Black.copy(alpha = if (colors.dark) 0.5f else 0.18f),
                spotColor = Color.Black.copy(alpha = if (colors.dark) 0.5f else 0.18f))
            .clip(cardShape)
            .background(if (colors.dark) Color(0.085f, 0.095f, 0.13f) else Color(0.969f, 0.976f, 1f))
            .drawBehind {
                // The radial glow is centred on the card with a 260dp radius, and its centre alpha
                // rises from 0 to 0.32 as glow goes from 0 to 1.
                if (glow > 0f) drawRect(brush = Brush.radialGradient(
                    colors = listOf(Green.copy(alpha = 0.32f * glow), Color.Transparent),
                    center = center, radius = 260.dp.toPx()))
            }
            .border(1.dp, colors.ink.copy(alpha = 0.09f), cardShape)
            .tap { }, // 拦截点击，避免穿透到背景遮罩
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 拖拽把手
            Box(Modifier.padding(top = 10.dp).size(width = 38.dp, height = 5.dp)
                .clip(CircleShape).background(colors.ink.copy(alpha = 0.22f)))
            Column(Modifier.padding(top = 22.dp).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // 标题：完成时淡入缩放替换
                AnimatedContent(done, transitionSpec = {
                    (fadeIn(tween(350)) + scaleIn(tween(350), initialScale = 0.96f)) togetherWith
                        (fadeOut(tween(350)) + scaleOut(tween(350), targetScale = 0.96f))
                }, label = "title") { ok ->
                    Text(
                        if (ok) tr("\u062f\u06d5\u0644\u0649\u0644\u0644\u06d5\u0634 \u0645\u06c7\u06cb\u06d5\u067e\u067e\u06d5\u0642\u0649\u064a\u06d5\u062a\u0644\u0649\u0643 \u0628\u0648\u0644\u062f\u0649")
                        else tr("\u0646\u0648\u0645\u06c7\u0631\u0649\u06ad\u0649\u0632\u0646\u0649 \u062f\u06d5\u0644\u0649\u0644\u0644\u06d5\u064a\u0644\u0649"),
                        color = colors.foreground, fontSize = IosText.title3, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center)
                }
                // 说明：完成时淡入淡出替换
                AnimatedContent(done, transitionSpec = { fadeIn(tween(350)) togetherWith fadeOut(tween(350)) }, label = "sub") { ok ->
                    Text(if (ok) tr("\u062a\u06d0\u0644\u06d0\u0641\u0648\u0646 \u0646\u0648\u0645\u06c7\u0631\u0649\u06ad\u0649\u0632 \u062f\u06d5\u0644\u0649\u0644\u0644\u06d5\u0646\u062f\u0649.")
                        else tr("4 \u062e\u0627\u0646\u0649\u0644\u0649\u0642 \u0643\u0648\u062f {0} \u063a\u0627 \u0626\u06d5\u06cb\u06d5\u062a\u0649\u0644\u062f\u0649\u060c \u062a\u0648\u0644\u06c7\u0642 \u0643\u0649\u0631\u06af\u06c8\u0632\u0633\u0649\u06ad\u0649\u0632 \u0626\u06c6\u0632\u0644\u06c8\u0643\u0649\u062f\u0649\u0646 \u062f\u06d5\u0644\u0649\u0644\u0644\u0649\u0646\u0649\u062f\u06c7.", masked),
                        color = systemSecondary, fontSize = IosText.subheadline, textAlign = TextAlign.Center)
                }
            }
            // 验证码输入 ↔ 绿对号
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Arguments map in order to BoxRow's parameters: closing disables the field, and
                // rejected is passed both negated, as codeInputEnabled, and as the red-stroke
                // flag.
                if (stage != Stage.DONE) {
                    BoxRow(closing, focus, onFocus, shake, code, onCode, !rejected, stage, rejected, check)
                } else Box(Modifier.size(84.dp).clip(CircleShape).background(Green), contentAlignment = Alignment.Center) {
                    // The glyph's scale and alpha both follow check, so it grows in from nothing
                    // after DONE as playSuccess animates check to 1.
                    Text("✓", color = Color.White, fontSize = IosText.display, fontWeight = FontWeight.Bold,
                        modifier = Modifier.graphicsLayer { scaleX = check; scaleY = check; alpha = check })
                }
            }
            // ErrorLine sits between the input and the resend row and keeps its minimum height
            // even when there is no error.
            ErrorLine(error)
            // 底部操作行：重新发送
            Row(Modifier.padding(top = 10.dp, bottom = 22.dp).alpha(resendAlpha),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("\u0643\u0648\u062f \u0643\u06d5\u0644\u0645\u0649\u062f\u0649\u0645\u06c7\u061f"), color = systemSecondary, fontSize = IosText.footnote)
                // Resend can be pressed only when the countdown is 0, no resend is running and no
                // submission is in flight.
                Row(
                    Modifier.heightIn(min = 44.dp).loginPress(0.95f, enabled = remaining == 0 && !resending && !closing, onClick = { onResend() }),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (resending) CircularProgressIndicator(Modifier.size(12.dp), color = systemSecondary, strokeWidth = 1.5.dp)
                    // While counting down, the label gets remaining as its {0} argument and is
                    // drawn in the secondary colour; at zero it switches to the accent colour.
                    Text(if (remaining > 0) tr("\u0642\u0627\u064a\u062a\u0627 \u0626\u06d5\u06cb\u06d5\u062a\u0649\u0634 ({0})", remaining)
                        else tr("\u0642\u0627\u064a\u062a\u0627 \u0626\u06d5\u06cb\u06d5\u062a\u0649\u0634"),
                        color = if (remaining > 0) systemSecondary else colors.accent,
                        fontSize = IosText.footnote, fontWeight = FontWeight.Bold)
                }
            }
        }
        // 右上角关闭按钮：关闭阶段淡出
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // While closing, taps on the button are ignored and contentAlpha fades it to 0.
            Box(
                Modifier.align(Alignment.TopEnd).padding(14.dp).size(30.dp).alpha(contentAlpha)
                    .clip(CircleShape).background(colors.ink.copy(alpha = 0.08f))
                    .tap { if (!closing) onClose() },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = systemSecondary, fontSize = IosText.footnote, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// 数字输入框，光标透明，以 4 个可视盒子作为装饰显示已输入的位。
@Composable
private fun BoxRow(
    busy: Boolean,
    focusRequester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    shake: Float,
    code: String,
    onCodeChange: (String) -> Unit,
    codeInputEnabled: Boolean,
    stage: Stage,
    rejected: Boolean,
    check: Float,
) {
    // The boxes are the decoration of one BasicTextField, and the decoration never invokes its
    // inner text field, so only the boxes are drawn and the Caret is the only cursor shown. In the
    // shake formula, 0.125 gives sin(π/2), a 10dp shift, and 1 gives sin(4π), which is 0.
    BasicTextField(
        value = code,
        onValueChange = { onCodeChange(it) },
        enabled = !busy,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        cursorBrush = SolidColor(Color.Transparent),
        modifier = Modifier
            .padding(top = 30.dp, bottom = 14.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { onFocusChange(it.isFocused) }  // 上报聚焦状态
            .graphicsLayer {
                // 按 shake 进度水平抖动
                translationX = 10.dp.toPx() * sin(shake * PI.toFloat() * 4f)
            },
        decorationBox = {
            val activeIndex = minOf(code.length, 3)  // 光标所在格：最多第 3 位
            Row(horizontalArrangement = Arrangement.spacedBy(BoxGap), verticalAlignment = Alignment.Top) {
                // Only the box at min(length, 3) can be active, and only while input is enabled,
                // the stage is ENTERING and fewer than four digits are typed; with "12" typed, box
                // 2 shows the caret.
                for (i in 0 until LENGTH) {
                    CodeBox(
                        i,
                        code.getOrNull(i)?.toString(),
                        codeInputEnabled && stage == Stage.ENTERING
                            && i == activeIndex && code.length < LENGTH,
                        stage,
                        rejected,
                        check,
                    )
                }
            }
        },
    )
}

/**
 * Draws a 44dp touch area around a 30dp tinted circle with an x icon; its alpha comes from the
 * passed State, and presses are disabled while busy.
 */
@Composable
private fun BoxSheetCloseButton(colors: CinemaColors, busy: Boolean, onDismiss: () -> Unit, cardAlpha: State<Float>) {
    Box(
        modifier = Modifier
            .padding(start = 10.dp, top = 10.dp)
            .size(44.dp)
            .alpha(cardAlpha.value)
            .loginPress(0.88f, !busy, onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(colors.ink.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(NikapIcons.xmark, tr("\u064a\u0627\u067e\u0645\u0627\u0642"), tint = colors.foreground.copy(alpha = 0.75f), modifier = Modifier.size(15.dp))
        }
    }
}

// Shows a red error caption with an icon that animates in and out.
@Composable
private fun ErrorLine(error: String?) {
    // The box always keeps at least 22dp of height; the caption expands down from the top and
    // shrinks back toward it.
    Box(Modifier.heightIn(min = 22.dp), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(error != null,
            enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
            exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top)) {
            Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                Icon(Icons.Outlined.ErrorOutline, null,
                    Modifier.size(13.dp), tint = Color.Red)
                Spacer(Modifier.size(4.dp))
                // During the exit, the content is still composed after error has become null, so
                // the text is empty while it shrinks.
                Text(error ?: "", fontSize = IosText.caption, color = Color.Red,
                    textAlign = TextAlign.Center)
            }
        }
    }
}


/** One cell of the 4-digit code. Shows the typed digit, or a caret while empty and active. */
@Composable
private fun CodeBox(
    index: Int,
    digit: String?,
    active: Boolean,
    stage: Stage,
    rejected: Boolean,
    check: Float,
) {
    // Each box reads the same stage and derives its own transforms from it.
    val colors = Cinema.colors
    val density = LocalDensity.current
    val isFirst = index == 0
    val done = stage == Stage.DONE

    // Offset of this box from the row's centre, in box slots.
    val spacingPx = with(density) { (BoxW + BoxGap).toPx() }
    // Position relative to the row centre, in slots: -1.5, -0.5, 0.5 and 1.5 for indexes 0 to 3.
    val fan = index - 1.5f

    // Stage-driven transforms (spring between them for free).
    val mergeGap = when (stage) {
        Stage.MERGE -> 4.dp
        Stage.GATHER -> 16.dp
        else -> 0.dp
    }
    // GATHER leaves 16dp between boxes, MERGE 4dp, and every other stage 0dp.
    val mergeGapPx = with(density) { mergeGap.toPx() }
    // This works out to fan × (gap − slot) with a 74dp slot. In GATHER, box 0 moves −1.5 × (16 −
    // 74) = 87dp toward the centre and box 3 moves 87dp the other way; MERGE narrows the spacing
    // to 4dp, and a 0dp gap puts all four on the centre. Stages whose ordinal is below GATHER keep
    // the boxes in place.
    val offsetX by animateFloatAsState(
        targetValue = if (stage.ordinal >= Stage.GATHER.ordinal) (-fan * spacingPx + fan * mergeGapPx) else 0f,
        animationSpec = stageSpring(stage), label = "x",
    )
    // GATHER fans the boxes out using the Fan angles from -10 to 9 degrees; MERGE tilts them to
    // -6, -5, -4 and -3 degrees; every other stage keeps them straight.
    val rotation by animateFloatAsState(
        targetValue = when (stage) {
            Stage.GATHER -> Fan[index]
            Stage.MERGE -> -6f + index
            else -> 0f
        },
        animationSpec = stageSpring(stage), label = "angle",
    )
    // An active box pops to 1.05 on a fixed spring, while the DONE scale uses the stage spring.
    val boxScale by animateFloatAsState(
        targetValue = when {
            done -> 1.12f
            active -> 1.05f
            else -> 1f
        },
        animationSpec = if (done) stageSpring(stage) else iosSpring(0.28f, 0.6f), label = "scale",
    )
    // Boxes other than the first fade out once the code is verified.
    val boxAlpha by animateFloatAsState(
        targetValue = if (done && !isFirst) 0f else 1f,
        animationSpec = tween(350), label = "alpha",
    )
    // Priority order: the DONE green beats the rejected red, which beats the accent for active or
    // gathering boxes; a filled inactive box gets a faint accent and an empty one a faint ink
    // border.
    val stroke by animateColorAsState(
        targetValue = when {
            done -> Green
            rejected -> Color.Red.copy(alpha = 0.85f)
            active || stage.ordinal >= Stage.GATHER.ordinal -> colors.accent
            digit != null -> colors.accent.copy(alpha = 0.35f)
            else -> colors.ink.copy(alpha = 0.10f)
        },
        animationSpec = tween(200), label = "stroke",
    )
    val borderW = if (active || stage.ordinal >= Stage.GATHER.ordinal || rejected) 1.6.dp else 1.dp
    val glowColor = if (done) Green else colors.accent
    // The glow is full for an active box or when done, half-strength for stages from GATHER
    // onward, and off otherwise; it changes over 300 ms.
    val glowAlpha by animateFloatAsState(
        targetValue = when {
            done -> 0.45f
            active -> 0.45f
            stage.ordinal >= Stage.GATHER.ordinal -> 0.25f
            else -> 0f
        },
        animationSpec = tween(300), label = "glowA",
    )
    val glowRadius = if (done) 16.dp else 10.dp
    val fill = if (colors.dark) Color(0.045f, 0.055f, 0.08f) else Color(0.89f, 0.92f, 0.96f)
    val shape = BoxShape

    // zIndex runs 4, 3, 2, 1, so when the boxes stack, box 0 is drawn on top. The graphicsLayer
    // transforms come before the size and clip modifiers, so the glow, the fill and the border
    // move, rotate and fade together.
    val boxMod = Modifier
        .zIndex(4 - index.toFloat())
        .graphicsLayer {
            translationX = offsetX
            rotationZ = rotation
            scaleX = boxScale
            scaleY = boxScale
            alpha = boxAlpha
        }
        .drawBehind {
            // Glow drawn through the framework Paint's shadow layer.
            if (glowAlpha > 0f) {
                // The glow is the shadow layer of a round rect whose own fill has an alpha of only
                // 0.01; the paint is set to transparent first and switched to that faint colour
                // just before drawing.
                val paint = Paint().asFrameworkPaint().also {
                    it.isAntiAlias = true
                    it.color = android.graphics.Color.TRANSPARENT
                    it.setShadowLayer(glowRadius.toPx(), 0f, 0f, glowColor.copy(alpha = glowAlpha).toArgb())
                }
                // The rect spans the whole box with 16dp corners; because it is drawn before the
                // clip in the chain, the 10dp or 16dp blur can spread past the box edges.
                drawContext.canvas.nativeCanvas.drawRoundRect(
                    0f, 0f, size.width, size.height, 16.dp.toPx(), 16.dp.toPx(),
                    paint.apply { color = glowColor.copy(alpha = 0.01f).toArgb() },
                )
            }
        }
        .size(BoxW, BoxH)
        .clip(shape)
        .background(fill)
        .border(borderW, stroke, shape)

    // While VERIFYING, each filled box adds the traced outline, and the phase step of 0.12 per
    // index staggers their heads by 0, 0.12, 0.24 and 0.36 of a turn.
    Box(
        modifier = boxMod
            .then(
                if (stage == Stage.VERIFYING && digit != null) Modifier.boxTrace(colors.accent, index * 0.12f)
                else Modifier,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // From GATHER onward the digits are hidden, so the moving boxes show only their empty
        // slot.
        val shownDigit = if (stage.ordinal < Stage.GATHER.ordinal) digit else null
        // A digit springs in from a scale of 0.4 and shrinks out in 150 ms; the null case keeps a
        // 2 by 28dp slot, so the content keeps the same height either way.
        AnimatedContent(
            targetState = shownDigit,
            transitionSpec = {
                (scaleIn(animationSpec = iosSpring(0.28f, 0.6f), initialScale = 0.4f) + fadeIn(tween(150)))
                    .togetherWith(scaleOut(animationSpec = tween(150), targetScale = 0.4f) + fadeOut(tween(150)))
            },
            label = "digit",
        ) { c ->
            if (c != null) {
                Text(c, color = colors.foreground, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default)
            } else {
                Box(Modifier.size(2.dp, 28.dp), contentAlignment = Alignment.TopStart) {
                    if (active) Caret()
                }
            }
        }
        // Only the first box, the one that stays visible when done, draws the tick, at the
        // progress given by check.
        if (done && isFirst) CheckMark(check, colors.foreground)
    }
}

/**
 * A 2 by 28dp accent bar whose alpha goes from 1 to 0.15 in 550 ms and back, giving one full blink
 * every 1.1 s.
 */
@Composable
private fun Caret() {
    val t = rememberInfiniteTransition(label = "caret")
    val a by t.animateFloat(
        1f,
        0.15f,
        infiniteRepeatable(tween(550, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "caretA",
    )
    Box(
        Modifier
            .size(width = 2.dp, height = 28.dp)
            .alpha(a)
            .clip(RoundedCornerShape(1.dp))
            .background(Cinema.colors.accent),
    )
}

// Draws a rotating sweep-gradient outline around the content.
@Composable
private fun Modifier.boxTrace(color: Color, phase: Float): Modifier {
    val t = rememberInfiniteTransition(label = "trace")
    // v sweeps linearly from 0 to 1 every 1.1 s and then restarts.
    val v by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "traceV")
    return this.drawWithContent {
        drawContent()
        // Adding the phase shifts this box's turn; for example, v 0.9 with phase 0.24 gives 0.14
        // of a turn.
        val angle = ((v + phase) % 1f)
        val cx = size.width / 2f
        val cy = size.height / 2f
        val fadedColor = color.copy(alpha = 0f)
        // Colour stops: transparent from 0 to 0.55 of the circle, rising to full colour at 0.95
        // and dropping back to transparent at 1, which gives a bright head with a fading tail.
        val shader = SweepGradient(
            cx,
            cy,
            intArrayOf(
                fadedColor.toArgb(),
                fadedColor.toArgb(),
                color.toArgb(),
                fadedColor.toArgb(),
            ),
            floatArrayOf(0f, 0.55f, 0.95f, 1f),
        )
        // Rotating the shader's local matrix about the centre turns the gradient by angle × 360
        // degrees, carrying the head around the box.
        val matrix = Matrix().apply { setRotate(angle * 360f, cx, cy) }
        shader.setLocalMatrix(matrix)

        // The stroke is centred on the path, so insetting by half its width keeps the 2.2dp line
        // inside the box, and the corner radius shrinks by the same inset to stay concentric with
        // the 16dp corners.
        val strokeW = 2.2f.dp.toPx()
        val inset = strokeW / 2f
        val rectW = size.width - strokeW
        val rectH = size.height - strokeW
        val radius = 16.dp.toPx() - inset
        drawRoundRect(
            brush = ShaderBrush(shader),
            topLeft = Offset(inset, inset),
            size = Size(rectW, rectH),
            cornerRadius = CornerRadius(radius),
            style = Stroke(width = strokeW)
        )
    }
}

/**
 * Draws a tick stroke inside a 26dp box and reveals it along its length according to progress.
 */
@Composable
private fun CheckMark(progress: Float, color: Color) {
    Box(
        Modifier
            .size(26.dp)
            .drawBehind {
                val w = size.width
                val h = size.height
                // The points are fractions of the box: a short leg down to the right, then a
                // longer leg up to the right.
                val p = Path().apply {
                    moveTo(w * 0.12f, h * 0.54f)
                    lineTo(w * 0.40f, h * 0.80f)
                    lineTo(w * 0.90f, h * 0.24f)
                }
                val meas = PathMeasure().apply { setPath(p, false) }
                val seg = Path()
                // getSegment copies the first length × progress of the path, so a progress of 0.5
                // draws the first half of the total length, and 0 draws nothing.
                meas.getSegment(0f, meas.length * progress, seg, true)
                drawPath(
                    seg,
                    color,
                    style = Stroke(
                        width = 3.5f.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            },
    )
}

// Debug entry point: "login" opens the login panel after a short delay, "1" shows the sheet
// with sample values; the demo accepts only the code "1234".
@Composable
fun VerifyCodeDemo() {
    // The debug property is read once, and surrounding whitespace is trimmed before it is
    // compared.
    val mode = remember { MovieDebug.prop("debug.nikap.verifydemo").trim() }
    LaunchedEffect(Unit) {
        // With "login", LoginPanel.shown is set after 1.5 s and the sheet stays hidden.
        if (mode == "login") {
            delay(1500L)
            LoginPanel.shown = true
        }
    }
    // Only "1" shows the sheet; complete and dismiss both set show to false, which removes it.
    var show by remember { mutableStateOf(mode == "1") }
    if (!show) return
    // This value is recomputed on every recomposition, but VerifyCodeSheet keeps only the first
    // value it receives.
    val expireAt = System.currentTimeMillis() + 60000L
    VerifyCodeSheet(
        "13800000000",
        expireAt,
        { System.currentTimeMillis() + 60000L },
        { code ->
            delay(500L)
            // The demo's verify waits 500 ms, less than MIN_VERIFY_MS, so a correct code still
            // spends 600 ms in VERIFYING. Any other code throws, and submit passes the exception
            // to errorText to produce the message it shows.
            if (code != "1234") {
                throw IllegalStateException("\u062f\u06d5\u0644\u0649\u0644\u0644\u06d5\u0634 \u0643\u0648\u062f\u0649 \u062e\u0627\u062a\u0627")
            }
        },
        { show = false },
        { show = false },
    )
}
