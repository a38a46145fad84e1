package cn.ixvalia.nikap.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Fan must hold at least LENGTH angles, because each box reads Fan[i].
 */
private const val LENGTH = 4

private val BoxW = 60.dp
private val BoxH = 64.dp
private val BoxGap = 14.dp
/** 每张卡牌的扇形角度（度）。 */
private val Fan = floatArrayOf(-10f, -4f, 3f, 9f)
private val Green = Color(0.24f, 0.8f, 0.45f)
private val BoxShape = RoundedCornerShape(16.dp)

/**
 * Stages without their own branch use the last spring.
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
    /** 核对通过后的收尾。 */
    complete: suspend (Any?) -> Unit,
    /** 关闭本底盖。 */
    dismiss: () -> Unit,
) {
    val c = Cinema.colors
    val view = LocalView.current
    val density = LocalDensity.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    var code by remember { mutableStateOf("") }
    var stage by remember { mutableStateOf(Stage.ENTERING) }
    var verified by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf(false) }
    // 绝对截止时刻
    var retryAtState by remember { mutableLongStateOf(retryAt) }
    var nowState by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // 首帧 false → 进入后置 true，触发入场动画
    var presented by remember { mutableStateOf(false) }
    var dragY by remember { mutableFloatStateOf(0f) }
    var loading by remember { mutableStateOf(false) }
    val shake = remember { Animatable(0f) }
    val progress = remember { Animatable(0f) }
    val focusRequester = remember { FocusRequester() }

    val stage0 = stage
    // Any stage other than ENTERING counts as in flight. It locks the text field, blocks closing
    // and folds the cards out of their fan.
    val inFlight = stage0 != Stage.ENTERING
    // Rounds the remaining time up to whole seconds and never goes below 0: 1500 ms left shows 2,
    // 200 ms shows 1, and a past deadline shows 0.
    val countdown = ceil((retryAtState - nowState) / 1000.0).toInt().coerceAtLeast(0)
    // 两端加 LRM，号码在 RTL 环境下也按原顺序显示
    val maskPhone = "\u200e" + (if (phone.length == 11) {
        // Only 11-character numbers are masked: "12345678901" shows as "123****8901". Other
        // lengths are shown in full.
        phone.take(3) + "****" + phone.takeLast(4)
    } else {
        phone
    }) + "\u200e"

    // 倒计时按绝对截止时刻计算，每秒刷新一次当前时间。
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            nowState = System.currentTimeMillis()
        }
    }
    LaunchedEffect(Unit) {
        presented = true
        delay(250)
        // The field only exists once AnimatedVisibility has composed the card, hence the 250 ms
        // wait. requestFocus throws if the requester is not attached yet, and runCatching swallows
        // that.
        runCatching { focusRequester.requestFocus() }
    }
    fun close() {
        // Back presses and scrim taps are ignored while a stage other than ENTERING runs.
        if (inFlight) return
        softwareKeyboardController?.hide()
        // Clearing presented starts the slide-out and the scrim fade. The 300 ms delay gives them
        // time to play before dismiss removes the sheet.
        presented = false
        scope.launch {
            delay(300)
            dismiss()
        }
    }
    // 系统返回同走关盖。
    BackHandler { close() }

    // The scrim follows presented, so it fades in on open and out on close.
    val scrimAlpha by animateFloatAsState(if (presented) 0.55f else 0f, iosSpring(0.45f, 0.85f), label = "scrim")

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha))
            .tap { close() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        AnimatedVisibility(
            visible = presented,
            enter = slideInVertically(iosSpring(0.45f, 0.85f)) { it } + fadeIn(),
            exit = slideOutVertically(iosSpring(0.35f, 0.9f)) { it } + fadeOut(),
        ) {
          val colors = Cinema.colors
          Column(
            Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(colors.card)
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}
                .padding(horizontal = 22.dp, vertical = 18.dp).imePadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Box(Modifier.size(44.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.14f)))
            Box(Modifier.height(14.dp))
            Text("输入验证码", color = colors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.height(12.dp))
            Text(buildAnnotatedString { append("我们已将验证码发送至 ") ; withStyle(SpanStyle(color = colors.text)) { append(maskPhone) } }, color = colors.text3, fontSize = 15.sp)

            // 4 个格子：已填的位描绿边，按扇形角度摆放
            Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(BoxGap)) {
                repeat(LENGTH) { i ->
                    val filled = i < code.length
                    // Each box springs to 0° while in flight and back to its fan angle otherwise.
                    // The spring used depends on the current stage.
                    val r by animateFloatAsState(
                        if (inFlight) 0f else Fan[i],
                        stageSpring(stage), label = "r$i",
                    )
                    Box(
                        Modifier
                            .size(BoxW, BoxH)
                            .rotate(r)
                            .clip(BoxShape)
                            .background(if (filled) colors.inner.copy(alpha = 0.7f) else colors.inner)
                            .then(if (filled) Modifier.border(1.dp, Green, BoxShape) else Modifier),
                    )
                }
            }

            // 隐藏的真输入框：聚焦后弹出系统数字键盘，只收数字
            BasicTextField(
                value = code,
                onValueChange = { v -> code = v.filter { it.isDigit() }.take(LENGTH) },
                singleLine = true,
                enabled = !inFlight,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.height(1.dp).focusRequester(focusRequester),
            )
          }
        }
    }
}
