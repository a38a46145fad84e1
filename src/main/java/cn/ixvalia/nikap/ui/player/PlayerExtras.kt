/*
 * Composes the player page's extra layer: a lifecycle resume watcher, startup work gated on
 * privacy consent, and several global overlays. Each ON_RESUME bumps a counter state, which
 * restarts an effect that clears the badge, refreshes notifications and, once consent is given,
 * rechecks clipboard attribution. Startup tasks run when consent becomes true, and invite binding
 * reruns whenever consent or Account.scope changes.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.crash.CrashReporter
import cn.ixvalia.nikap.core.invite.InviteAttribution
import cn.ixvalia.nikap.core.invite.InviteBinder
import cn.ixvalia.nikap.core.notify.Notifier
import cn.ixvalia.nikap.ui.profile.PrivacyGate
import cn.ixvalia.nikap.ui.purchase.PurchaseAccessOverlay
import cn.ixvalia.nikap.ui.purchase.ComingSoonDialog
import cn.ixvalia.nikap.ui.youth.YouthOverlay
import kotlinx.coroutines.delay

/** 播放页的补充层：前台恢复监听、隐私同意后的启动任务，以及几个全局浮层。 */
@Composable
fun PlayerExtrasOverlay() {
    val ctx = LocalContext.current
    val agreed = PrivacyGate.agreed
    // 从后台/通知回到前台 → 清角标 + 通知 + 重检剪贴板归因
    val wakeKey = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner gets a fresh observer, and onDispose removes it so an
    // old lifecycle stops bumping the counter.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) wakeKey.intValue++
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    // 以下启动请求须等用户接受隐私政策后才执行。
    LaunchedEffect(agreed) {
        if (!agreed) return@LaunchedEffect
        CrashReporter.start(ctx)
        delay(800)
        InviteAttribution.runOnce(ctx)
        Trailers.load()
    }
    LaunchedEffect(agreed, Account.scope) {
        if (!agreed) return@LaunchedEffect
        InviteBinder.load()                     // 登录后/换账号时识别邀请人
    }
    LaunchedEffect(wakeKey.intValue) {
        // The counter is 0 only before any ON_RESUME has been seen, so nothing runs until then.
        if (wakeKey.intValue == 0) return@LaunchedEffect
        Notifier.clearBadge(ctx)
        Notifier.refresh(ctx)
        // Badge and notification refresh happen without consent; only the clipboard check waits
        // for it.
        if (!agreed) return@LaunchedEffect
        delay(800)
        InviteAttribution.checkMemberClipboard(ctx)
    }
    FloatingPlaybackWindow()
    TrailerOverlay()
    PurchaseAccessOverlay()
    ComingSoonDialog()
    YouthOverlay(agreed)       // 青少年弹窗——依隐私同意状态显示

}
