/*
 * Builds the profile settings UI in Compose: an iOS-style alert and action sheet, settings rows
 * and dividers, the legal pages, the language picker, the settings list and the youth-mode PIN
 * page. The screens read shared state held elsewhere when they compose: Appearance.mode,
 * YouthMode.enabled, L10n.language and Account.isLoggedIn. They change that state only through
 * Appearance.set, YouthMode.enable/disable, L10n.set and Account.logout. Pages open and close
 * through Nav.push and Nav.back, and the settings list pushes pages kept in SettingsLambdas. The
 * logout confirmation, the pending first PIN and the PIN error message live in remembered local
 * state.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppLanguage
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Appearance
import cn.ixvalia.nikap.ui.AppearanceMode
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.account.GroupCard
import cn.ixvalia.nikap.ui.account.SystemRed
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.youth.YouthPinField
import kotlinx.coroutines.launch
import cn.ixvalia.nikap.ui.profile.`ComposableSingletons$SettingsScreenKt` as SettingsLambdas

/** iOS alert: title, optional message and a row of buttons; any button runs its action, then [onDismiss]. Role 1 = cancel (bold), 2 = destructive (red). */
@Composable
fun IosSystemAlert(title: String, message: String?, buttons: List<IosAlertButton>, onDismiss: () -> Unit) {
    val c = Cinema.colors
    // Tapping outside the card or pressing back calls onDismiss directly, without running any
    // button's action.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp)).background(if (c.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.padding(16.dp), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally) {
                Text(title, color = c.foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                message?.let { Text(it, color = c.foreground, fontSize = 13.sp, textAlign = TextAlign.Center) }
            }
            // A hairline separates the text block from the button row.
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.ink.copy(alpha = 0.12f)))
            Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
                // The buttons share the row's width equally through weight(1f). A vertical
                // hairline goes before every button except the first, so three buttons get two
                // dividers. With an empty list, only onDismissRequest can close the alert.
                buttons.forEachIndexed { i, b ->
                    if (i > 0) Box(Modifier.width(0.5.dp).height(44.dp).background(c.ink.copy(alpha = 0.12f)))
                    // The action runs first and onDismiss runs after it. Every button therefore
                    // closes the alert, and none can keep it open.
                    Box(Modifier.weight(1f).heightIn(min = 44.dp).tap { b.action(); onDismiss() }, contentAlignment = Alignment.Center) {
                        // A role other than 1 or 2 gives normal-weight blue text, the same as a
                        // plain button.
                        Text(
                            b.title,
                            color = if (b.role == 2) SystemRed else c.systemBlue,
                            fontSize = 17.sp,
                            fontWeight = if (b.role == 1) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/** One-button form: [buttonText] closes the alert through [onConfirm]. */
@Composable
fun IosSystemAlert(title: String, message: String?, buttonText: String, onConfirm: () -> Unit) =
    IosSystemAlert(title, message, listOf(IosAlertButton(buttonText, 1)), onConfirm)

/** iOS action sheet over a dimmed scrim; each action runs and closes the sheet ([onDismiss]), as does [cancelText]. */
@Composable
fun IosActionSheet(
    actions: List<Pair<String, () -> Unit>>,
    cancelText: String,
    title: String? = null,
    message: String? = null,
    destructive: Boolean = false,
    onDismiss: () -> Unit,
) {
    val c = Cinema.colors
    // The sheet is drawn inside the current layout rather than in a Dialog window, so the system
    // back press is routed to onDismiss here.
    BackHandler(onBack = onDismiss)
    // The light background is slightly translucent (alpha 0.97), while the dark one is opaque.
    val sheetBg = if (c.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7).copy(alpha = 0.97f)
    // A tap on the dimmed scrim around the sheet dismisses it without running any action.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).tap(onDismiss), contentAlignment = Alignment.BottomCenter) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(8.dp), Arrangement.spacedBy(8.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(sheetBg).tap {}) {
                // The header block is drawn only when a title or a message is given, and it uses
                // the secondary colour at 13sp.
                if (title != null || message != null) Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), Arrangement.spacedBy(4.dp), Alignment.CenterHorizontally,
                ) {
                    title?.let { Text(it, color = systemSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
                    message?.let { Text(it, color = systemSecondary, fontSize = 13.sp, textAlign = TextAlign.Center) }
                }
                actions.forEachIndexed { i, (label, action) ->
                    if (i > 0 || title != null || message != null) Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.ink.copy(alpha = 0.12f)))
                    Box(Modifier.fillMaxWidth().height(57.dp).tap { action(); onDismiss() }, contentAlignment = Alignment.Center) {
                        // destructive colours every action red; it applies to the whole sheet, not
                        // to a single action.
                        Text(label, color = if (destructive) SystemRed else c.systemBlue, fontSize = 18.sp)
                    }
                }
            }
            // Cancel is a separate rounded block below the actions. It only dismisses and runs
            // nothing.
            Box(
                Modifier.fillMaxWidth().height(57.dp).clip(RoundedCornerShape(14.dp)).background(if (c.dark) Color(0xFF2C2C2E) else Color.White).tap(onDismiss),
                contentAlignment = Alignment.Center,
            ) { Text(cancelText, color = c.systemBlue, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/** A settings row: title, optional value, and a chevron when it opens something. */
@Composable
fun SettingsRow(title: String, value: String? = null, onClick: (() -> Unit)? = null, showChevron: Boolean = true) {
    val c = Cinema.colors
    // The row becomes tappable only when onClick is given. A row without onClick shows its value
    // and ignores taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).then(if (onClick != null) Modifier.tap(onClick) else Modifier).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = c.foreground, fontSize = 15.3.sp, maxLines = 1)
        value?.let { Text(it, color = systemSecondary, fontSize = 15.3.sp, maxLines = 1) }
        // The chevron needs both onClick and showChevron. A row with no onClick never shows one,
        // even when showChevron is true.
        if (onClick != null && showChevron) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(18.dp), tint = c.foreground.copy(alpha = 0.25f))
        }
    }
}

/**
 * The divider starts 16dp in, matching the rows' horizontal padding. It is fainter (8% ink) than
 * the 12% hairlines used in the alert and the sheet.
 */
@Composable
fun SettingsDivider() {
    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(Cinema.colors.ink.copy(alpha = 0.08f)))
}

/** A line of the youth-mode rules: icon and text. */
@Composable
fun YouthRow(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = Cinema.colors.accent)
        Text(text, color = Cinema.colors.foreground, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** The user agreement ([userAgreement]) or the privacy policy, as a page; [onClose] leaves it. */
@Composable
fun LegalPage(userAgreement: Boolean, onClose: () -> Unit = { Nav.back() }) {
    val c = Cinema.colors
    // Back goes to onClose, which calls Nav.back() by default. A caller that shows this page some
    // other way passes its own close action.
    BackHandler(onBack = onClose)
    // Both texts are fixed strings in the code and do not go through tr, so they stay the same
    // whatever language the app uses.
    val (title, body) = if (userAgreement) "《用户协议》" to listOf(
        "欢迎使用 Nikap。注册或登录即表示你同意本协议。",
        "账号：你可以用手机号验证码、密码或微信登录。请妥善保管账号，不要转让或出借。账号可以在“账号信息 → 注销账号”中注销，注销后资料、会员时长和记录不可恢复。",
        "内容：影片、短剧和评论仅供个人观看，不得录制、转载或用于商业用途。发布的评论须遵守法律法规，平台可以删除违规内容。",
        "会员与购买：会员和单集购买的权益以购买页面说明为准；付款由支付宝或微信完成。",
        "青少年模式：开启后只展示适合未成年人的内容，每日限时使用，夜间不可使用，关闭需要监护人密码。",
    ) else "《隐私政策》" to listOf(
        "我们只在你同意本政策后收集信息。",
        "设备信息：设备型号、系统版本、应用版本和设备标识，用于播放影片、登录账号和同步观看记录。",
        "账号信息：手机号（脱敏保存）、昵称、头像以及微信绑定状态。",
        "使用记录：收藏、观看历史、播放进度、评论和订单，用于在你的设备之间同步。",
        "权限：剪贴板仅用于识别邀请码；相册仅在保存海报或选择头像时使用；本地网络仅在投屏时使用。",
        "崩溃日志：应用异常时在本机记录，用于修复问题。",
        "你可以随时在账号信息页注销账号，我们会删除与账号关联的个人信息。",
    )
    Column(Modifier.fillMaxSize().background(c.background)) {
        // The back arrow is hidden. The tappable text in the bar's trailing slot takes its place
        // and calls onClose.
        PageTopBar(title, showBack = false) {
            Text(tr("تاقاش"), Modifier.tap(onClose).padding(8.dp), color = c.link, fontSize = 15.sp)
        }
        // verticalScroll comes before padding, so the 20dp padding scrolls along with the
        // paragraphs.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(12.dp)) {
            body.forEach { Text(it, color = c.foreground, fontSize = 15.sp, lineHeight = 23.sp) }
        }
    }
}

/** Language choice; the app's text follows at once. */
@Composable
fun LanguageScreen() {
    val c = Cinema.colors
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("تىل"))
        Column(Modifier.padding(16.dp)) {
            GroupCard {
                // There is one row per AppLanguage entry, in declaration order, with a divider
                // between rows.
                AppLanguage.entries.forEachIndexed { i, lang ->
                    if (i > 0) SettingsDivider()
                    // Tapping calls L10n.set. The check mark then shows on whichever entry equals
                    // L10n.language when the screen composes.
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).tap { L10n.set(lang) }.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(lang.nativeName, Modifier.weight(1f), color = c.foreground, fontSize = 15.3.sp)
                        if (L10n.language == lang) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = c.accent)
                    }
                }
            }
        }
    }
}

/** Settings: language, version, account, appearance, youth mode, legal pages, logout. */
@Composable
fun SettingsScreen() {
    // The scope belongs to this composition and runs Account.logout after the dialog has closed.
    // Leaving the screen cancels any unfinished work in it.
    val scope = rememberCoroutineScope()
    var confirmLogout by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("تەڭشەك"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(16.dp)) {
            GroupCard { SettingsLambdas.generalRows() }
            GroupCard {
                // The order of this list is the tap cycle: SYSTEM, then LIGHT, then DARK, then
                // back to SYSTEM.
                val modes = listOf(AppearanceMode.SYSTEM to tr("سىستېمىغا ئەگىشىش"), AppearanceMode.LIGHT to tr("يورۇق"), AppearanceMode.DARK to tr("قاراڭغۇ"))
                // The value label uses first(), which requires Appearance.mode to be one of the
                // three listed modes. A tap picks the next mode by index modulo the list size; for
                // example, DARK is at index 2, (2 + 1) % 3 = 0, so the next mode is SYSTEM.
                SettingsRow(tr("كۆرۈنۈش"), modes.first { it.first == Appearance.mode }.second, onClick = {
                    Appearance.set(modes[(modes.indexOfFirst { it.first == Appearance.mode } + 1) % modes.size].first)
                }, showChevron = false)
                SettingsDivider()
                // The label follows YouthMode.enabled, which is Compose state, so it updates when
                // youth mode is switched on the pushed page.
                SettingsRow(tr("ئۆسمۈرلەر ھالىتى"), if (YouthMode.enabled) tr("ئوچۇق") else tr("تاقاق"), onClick = { Nav.push(SettingsLambdas.youthModePage) })
            }
            GroupCard {
                SettingsRow(tr("ئابونتلار كېلىشىمى"), onClick = { Nav.push(SettingsLambdas.userAgreementPage) })
                SettingsDivider()
                SettingsRow(tr("شەخسىي ئۇچۇر سىياسىتى"), onClick = { Nav.push(SettingsLambdas.privacyPolicyPage) })
            }
            // The logout card appears only when Account.isLoggedIn() is true at composition time.
            if (Account.isLoggedIn()) GroupCard {
                Box(Modifier.fillMaxWidth().heightIn(min = 52.dp).tap { confirmLogout = true }, contentAlignment = Alignment.Center) {
                    Text(tr("چېكىنىش"), color = SystemRed, fontSize = 15.3.sp)
                }
            }
        }
    }
    // Confirming clears the flag first and then launches Account.logout in the screen's scope.
    // Cancelling, or tapping outside the dialog, only clears the flag.
    if (confirmLogout) AlertDialog(
        onDismissRequest = { confirmLogout = false },
        title = SettingsLambdas.logoutTitle,
        confirmButton = { TextButton({ confirmLogout = false; scope.launch { Account.logout() } }, content = SettingsLambdas.logoutConfirmLabel) },
        dismissButton = { TextButton({ confirmLogout = false }, content = SettingsLambdas.logoutCancelLabel) },
    )
}

/** Youth mode: its rules, and the guardian PIN that turns it on (set twice) or off. */
@Composable
fun YouthModeScreen() {
    val c = Cinema.colors
    // The first PIN entered while turning on, waiting for its confirmation.
    var firstPin by remember { mutableStateOf<String?>(null) }
    // This holds the error text passed to the PIN field; null means no error is shown.
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("ئۆسمۈرلەر ھالىتى"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(20.dp), Alignment.CenterHorizontally) {
            Text(if (YouthMode.enabled) tr("ئۆسمۈرلەر ھالىتى ئوچۇق") else tr("ئۆسمۈرلەر ھالىتى تاقاق"), color = c.foreground, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            GroupCard { SettingsLambdas.youthRules() }
            // The page has three states: youth mode on asks for the PIN to turn it off; youth mode
            // off with no firstPin asks for a new PIN; a stored firstPin asks for the same PIN
            // again.
            if (YouthMode.enabled) {
                // A wrong PIN leaves youth mode on and shows an error. A correct one makes
                // YouthMode.enabled false, and the page recomposes into the set-a-PIN state.
                YouthPinField(tr("تاقاش ئۈچۈن ۋەسىي پارولىنى كىرگۈزۈڭ"), message) { pin ->
                    message = if (YouthMode.disable(pin)) null else tr("پارول خاتا")
                }
            } else if (firstPin == null) {
                // The first entry is not checked here. YouthMode.enable checks it later for 4
                // digits, so a PIN like "1a2b" entered twice still ends in the mismatch message.
                YouthPinField(tr("4 خانىلىق ۋەسىي پارولى بەلگىلەڭ"), message) { pin -> firstPin = pin; message = null }
            } else {
                // firstPin is cleared whatever the outcome. After a mismatch the user starts again
                // from the first entry; after a success the enabled state shows instead.
                YouthPinField(tr("پارولنى قايتا كىرگۈزۈڭ"), message) { pin ->
                    message = if (pin == firstPin && YouthMode.enable(pin)) null else tr("ئىككى قېتىم كىرگۈزگەن پارول ئوخشاش ئەمەس")
                    firstPin = null
                }
            }
        }
    }
}
