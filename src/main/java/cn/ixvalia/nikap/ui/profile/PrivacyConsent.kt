/*
 * Blocks the app with a consent dialog drawn over the login and membership panels until
 * PrivacyGate reports agreement. The first step shows the notice, links to the full legal texts
 * and a decline/accept pair. Declining leads to a second step, where declining again closes the
 * app's activity task. Accepting on either step goes through agree, which records consent before
 * calling the caller's onAgree. A full-screen LegalPage is stacked over the dialog while legalPage
 * is non-null, and Buttons supplies the shared two-button row.
 */
package cn.ixvalia.nikap.ui.profile

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.account.LoginPanelOverlay
import cn.ixvalia.nikap.ui.account.MembershipPanelOverlay
import kotlinx.coroutines.delay

/**
 * 隐私政策与用户协议弹窗。
 * - 首页：个人信息保护提示 + 查看《用户协议》/《隐私政策》+ 摘要 + 不允许/允许
 * - 二页：温馨提示（不允许即退出应用）
 */
@Composable
fun PrivacyConsentOverlay(onAgree: () -> Unit = {}) {
    // 登录 / 会员面板始终先绘制；未同意时隐私弹窗叠在其上
    LoginPanelOverlay()
    // Both panels are composed before the consent check, so they are present whether or not the
    // dialog appears.
    MembershipPanelOverlay()
    // Once consent is recorded, the function returns before any dialog state is remembered, so
    // nothing below is composed.
    if (PrivacyGate.agreed) return
    val colors = Cinema.colors
    val context = LocalContext.current

    // step: 0 = 首页, 1 = 二页
    var step by remember { mutableIntStateOf(0) }
    // 350ms 后淡入+缩放一次，出现后不再随步骤闪烁
    var shown by remember { mutableStateOf(false) }
    // With Unit as its key, the effect runs once each time the dialog enters composition. After
    // 350 ms it sets shown, which starts the AnimatedVisibility entrance and switches the scrim
    // alpha straight from 0 to 0.4 without animating it.
    LaunchedEffect(Unit) { delay(350); shown = true }
    // Null means no legal page is open. The value also decides which text LegalPage shows. The
    // BackHandler below is always enabled, so the back key only clears this value and can neither
    // dismiss the dialog nor leave the screen.
    var legalPage by remember { mutableStateOf<Boolean?>(null) } // true=用户协议 false=隐私政策
    // 返回键只关闭法律文本页，不关闭弹窗
    BackHandler { legalPage = null }

    // 强制从左到右布局
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The clickable consumes taps anywhere on the full-screen scrim, so the login and
        // membership panels drawn underneath receive none while the dialog is up.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = if (shown) 0.4f else 0f))
                // 吃掉点击事件; 点空白处不关
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            // Nothing in this function sets shown back to false, so no exit transition is ever
            // needed.
            AnimatedVisibility(visible = shown, enter = fadeIn() + scaleIn(initialScale = 0.92f)) {
                Column(
                    Modifier.padding(horizontal = 32.dp)
                        .widthIn(max = 360.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(colors.panel)
                        .padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 20.dp),
                ) {
                    // Step 1 is reached only through the first page's decline button, and nothing
                    // here returns to step 0.
                    if (step == 0) {
                        Text("个人信息保护提示", Modifier.fillMaxWidth(), color = colors.foreground,
                            fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(14.dp))
                        Row {
                            // The two titles are only colored with the link color and have no
                            // click handling; opening them is done by the tappable row below.
                            val msg = buildAnnotatedString {
                                append("欢迎使用 Nikap！请你仔细阅读")
                                withStyle(SpanStyle(color = colors.link)) { append("《用户协议》") }
                                append("和")
                                withStyle(SpanStyle(color = colors.link)) { append("《隐私政策》") }
                                append("。")
                            }
                            Text(msg, color = colors.foreground.copy(alpha = 0.85f), fontSize = 15.sp,
                                lineHeight = 22.sp)
                        }
                        Row(Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top) {
                            // Setting legalPage causes the full-screen legal page to be composed
                            // on top of the dialog, while step keeps its current value.
                            Text("查看《用户协议》", Modifier.tap { legalPage = true }, color = colors.link, fontSize = 13.sp)
                            Text("查看《隐私政策》", Modifier.tap { legalPage = false }, color = colors.link, fontSize = 13.sp)
                        }
                        Text(
                            "为了播放影片、登录账号和同步观看记录，我们会收集设备型号、系统版本和设备标识等必要信息。",
                            Modifier.padding(top = 10.dp),
                            color = colors.secondary,
                            fontSize = 13.sp, lineHeight = 19.sp,
                        )
                        Text(
                            "剪贴板仅用于识别邀请码；相册、本地网络等权限只在你使用相关功能时才会申请。",
                            Modifier.padding(top = 6.dp),
                            color = colors.secondary,
                            fontSize = 13.sp, lineHeight = 19.sp,
                        )
                        // The first decline does not exit; it switches to the warning page, so the
                        // user is asked a second time.
                        Buttons(
                            left = "不允许" to { step = 1 },
                            right = "允许" to { agree(onAgree) },
                        )
                    } else {
                        Text("温馨提示", Modifier.fillMaxWidth(), color = colors.foreground,
                            fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Text("如果不允许，将无法使用本应用。", Modifier.fillMaxWidth().padding(top = 14.dp),
                            color = colors.foreground.copy(alpha = 0.85f), fontSize = 15.sp,
                            textAlign = TextAlign.Center)
                        // finishAffinity runs only if the composition's context is an Activity;
                        // otherwise the safe cast yields null and the tap has no effect.
                        Buttons(
                            left = "不允许" to { (context as? Activity)?.finishAffinity() },
                            right = "允许" to { agree(onAgree) },
                        )
                    }
                }
            }
        }
        // 全屏法律文本页叠在对话框之上
        legalPage?.let { userAgreement ->
            Box(
                Modifier.fillMaxSize().background(colors.background),
                contentAlignment = Alignment.TopStart,
            ) {
                // The close callback clears legalPage, which returns the user to the dialog on the
                // same step as before.
                LegalPage(userAgreement) { legalPage = null }
            }
        }
    }
}

/**
 * Consent is stored through PrivacyGate before the caller's callback runs, so onAgree runs after
 * the gate has been updated.
 */
private fun agree(onAgree: () -> Unit) { PrivacyGate.agree(); onAgree() }

/**
 * Each argument pairs a label with its tap action. Both boxes take weight 1f, so they split the
 * row width equally after the 12 dp gap. The minimum height of 46 dp still lets a box grow when
 * its label needs more space.
 */
@Composable
private fun Buttons(left: Pair<String, () -> Unit>, right: Pair<String, () -> Unit>) {
    val colors = Cinema.colors
    Row(
        Modifier.fillMaxWidth().padding(top = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clipping comes before background, so the translucent fill follows the 12 dp rounded
        // corners, and the tap is attached to the whole box rather than just the text.
        Box(
            Modifier.weight(1f).heightIn(min = 46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.ink.copy(alpha = 0.07f))
                .tap(left.second),
            contentAlignment = Alignment.Center,
        ) { Text(left.first, color = colors.foreground.copy(alpha = 0.75f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        // This is the accept button. It uses the theme's action gradient with fixed black text,
        // which sets it apart from the muted decline button.
        Box(
            Modifier.weight(1f).heightIn(min = 46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(colors.actionGradient))
                .tap(right.second),
            contentAlignment = Alignment.Center,
        ) { Text(right.first, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}
