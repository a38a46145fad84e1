package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.NikapIcons
import kotlin.math.PI
import kotlin.math.sin

private val BoxGap = 14.dp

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
    boostActive: Boolean,
    boostProgress: Float,
) {
    // The real input is this text field; the four boxes are only its decoration, and the
    // transparent cursor leaves the highlighted box as the only caret. Input length is not capped
    // here.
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
            val cutoff = minOf(code.length, 3)  // 光标所在格：最多第 3 位
            Row(horizontalArrangement = Arrangement.spacedBy(BoxGap), verticalAlignment = Alignment.Top) {
                // Always four boxes. Characters past the fourth are not drawn, and boxes with no
                // character get null.
                for (i in 0 until 4) {
                    // At most one box is active, at index min(length, 3). "12" marks box 2; at
                    // length 4 none is marked.
                    CodeBox(
                        i,
                        code.getOrNull(i)?.toString(),
                        codeInputEnabled && stage == Stage.ENTERING
                            && i == cutoff && code.length < 4,
                        stage,
                        boostActive,
                        boostProgress,
                    )
                }
            }
        },
    )
}

@Composable
private fun BoxSheetCloseButton(colors: CinemaColors, busy: Boolean, onDismiss: () -> Unit, cardAlpha: State<Float>) {
    // The outer 44dp box is the touch target and the inner 30dp circle is the visual. Presses are
    // ignored while busy.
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
