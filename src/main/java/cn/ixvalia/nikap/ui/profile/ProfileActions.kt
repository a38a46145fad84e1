/*
 * Runs the profile actions for sharing the app and opening customer service, both launched on one
 * shared main-thread scope. Sharing fetches an invite link when logged in, tries a WeChat web card
 * first, and otherwise opens the system share chooser. Customer service reloads the config once if
 * its URL is missing, then opens it in an external app. Each failure path shows a toast.
 */
package cn.ixvalia.nikap.ui.profile

import android.content.Context
import android.content.Intent

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.core.wechat.Wechat
import cn.ixvalia.nikap.ui.account.attempt
import cn.ixvalia.nikap.ui.account.openExternal
import cn.ixvalia.nikap.ui.account.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 没有邀请链接时分享的默认地址 */
private const val ORIGIN = "https://share.app.example"

/**
 * SupervisorJob keeps one failed launch from cancelling the scope for later actions, and
 * Main.immediate runs the body at once when already on the main thread.
 */
private val actionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/**
 * 社交分享：
 * - 已登录取邀请链接拼进文案（`member/invite` 的 link）；
 * - 装了微信则直接分享链接卡片（[Wechat.shareWeb]），否则或失败时退回系统分享表。
 */
fun shareApp(context: Context, timeline: Boolean = false) {
    actionScope.launch {
        // Stays empty when logged out, so both the message and the card URL fall back to ORIGIN.
        var link = ""
        if (Account.isLoggedIn()) {
            link = JsonValue.text(JsonValue.obj(attempt { Account.request("member/invite") })["link"])
        }
        val message = if (link.isEmpty()) ORIGIN else tr("Nikap دا بىرلىكتە فىلىم كۆرەيلى!\n") + link
        if (Wechat.isInstalled(context)) {
            val url = if (link.isNotEmpty()) link else ORIGIN
            // A thrown exception counts the same as a false return, so either one falls through to
            // the system chooser.
            val shared = runCatching {
                Wechat.shareWeb(
                    context, url, "Nikap",
                    tr("Nikap دا بىرلىكتە فىلىم كۆرەيلى!"),
                    timeline = timeline,
                )
            }.getOrDefault(false)
            if (shared) return@launch
        }
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message)
        try {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; any start
            // failure shows a toast instead.
            context.startActivity(
                Intent.createChooser(intent, tr("ھەمبەھىرلەش")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            toast(context, tr("ھەمبەھىرلەش مەغلۇپ بولدى"))
        }
    }
}

/** 从启动配置拿客服地址，缺失时强制重新加载一次，再用外部应用打开 */
fun openCustomerService(context: Context) {
    actionScope.launch {
        // The forced reload happens only when the URL is missing, so a cached URL costs no reload.
        if (AppConfig.customerServiceUrl == null) AppConfig.load(true)
        val url = AppConfig.customerServiceUrl
        if (url == null) {
            toast(context, tr("مۇلازىمەت ئادرېسى ھازىرچە تەڭشەلمىگەن."))
            return@launch
        }
        if (!openExternal(context, url)) toast(context, tr("مۇلازىمەت ئادرېسىنى ئاچالمىدى، قايتا سىناڭ."))
    }
}
