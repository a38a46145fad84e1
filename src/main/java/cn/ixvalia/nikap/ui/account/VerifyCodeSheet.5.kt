package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap

private val Green = Color(0.24f, 0.8f, 0.45f)

/**
 * Card holds no state of its own. Stage, countdown, shake and check progress all come from the
 * caller, and user actions go back through the callbacks.
 */
@Composable
private fun Card(
    stage: Stage,
    code: String,
    error: String,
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
    // Every stage other than ENTERING counts as closing, DONE included, so the close button and
    // the resend link both go inactive once the code is accepted.
    val closing = stage != Stage.ENTERING
    val done = stage == Stage.DONE

    // 完成时卡片中心泛起绿光；关闭阶段关闭按钮淡出；完成后重发行变淡
    val cardShape = RoundedCornerShape(30.dp)
    // The 350 ms tweens match the title and subtitle AnimatedContent transitions, so the glow,
    // fades and text swaps move together.
    val glow by animateFloatAsState(if (done) 1f else 0f, tween(350), label = "glow")
    val contentAlpha by animateFloatAsState(if (closing) 0f else 1f, tween(350), label = "close")
    // The resend row is dimmed to 0.35 rather than removed on DONE, so the card height does not
    // jump.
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
                // Nothing is drawn while glow is 0. The center alpha scales with glow: at 0.5 it
                // is 0.32 × 0.5 = 0.16, fading to transparent at a 260 dp radius.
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
                // The code field and the check mark are laid out under forced LTR so digit boxes
                // run left to right even in a right-to-left locale. The field stays visible in
                // every stage except DONE, including non-DONE closing stages.
                if (stage != Stage.DONE) {
                    // fillWidth = false：框只包含验证码输入项，不把中心点从容器中轴拉偏
                    LoginCodeReveal(
                        value = code,
                        length = VERIFY_CODE_LENGTH,
                        label = "输入验证码",
                        error = if (rejected) " " else null,
                        enabled = !rejected,
                        accent = AccountGradColors[1],
                        cornerRadius = 16.dp,
                        showDots = true,
                        requestFocus = true,
                        focusRequester = focus,
                        onFocusChanged = onFocus,
                        fillWidth = false,
                        maxWidth = 430.dp,
                        shake = shake,
                        secondaryActivatedOnPhone = true,
                        onValueChange = onCode,
                    )
                } else Box(Modifier.size(84.dp).clip(CircleShape).background(Green), contentAlignment = Alignment.Center) {
                    // check drives scale and alpha together, so the mark grows in from nothing as
                    // the caller animates it.
                    Text("✓", color = Color.White, fontSize = IosText.display, fontWeight = FontWeight.Bold,
                        modifier = Modifier.graphicsLayer { scaleX = check; scaleY = check; alpha = check })
                }
            }
            // The error text is shown here, below the field. When rejected, the field only gets a
            // blank error so it takes its error state without repeating the message, and it is
            // disabled.
            ErrorLine(error)
            // 底部操作行：重新发送
            Row(Modifier.padding(top = 10.dp, bottom = 22.dp).alpha(resendAlpha),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("\u0643\u0648\u062f \u0643\u06d5\u0644\u0645\u0649\u062f\u0649\u0645\u06c7\u061f"), color = systemSecondary, fontSize = IosText.footnote)
                Row(
                    Modifier.heightIn(min = 44.dp).loginPress(0.95f, enabled = remaining == 0 && !resending && !closing, onClick = { onResend() }),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (resending) CircularProgressIndicator(Modifier.size(12.dp), color = systemSecondary, strokeWidth = 1.5.dp)
                    // While counting down, the remaining seconds fill {0} in the label; for
                    // example, 42 shows the count in grey. At 0 the plain label is shown in the
                    // accent color.
                    Text(if (remaining > 0) tr("\u0642\u0627\u064a\u062a\u0627 \u0626\u06d5\u06cb\u06d5\u062a\u0649\u0634 ({0})", remaining)
                        else tr("\u0642\u0627\u064a\u062a\u0627 \u0626\u06d5\u06cb\u06d5\u062a\u0649\u0634"),
                        color = if (remaining > 0) systemSecondary else colors.accent,
                        fontSize = IosText.footnote, fontWeight = FontWeight.Bold)
                }
            }
        }
        // 右上角关闭按钮：关闭阶段淡出
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Forcing LTR keeps TopEnd on the right-hand corner whatever the locale's direction.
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
