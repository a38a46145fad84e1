/*
 * Hosts the whole Compose UI in this one activity. onCreate turns on edge-to-edge drawing, asks
 * for the fastest refresh rate at the current resolution, registers screens and flushes pending
 * cast logs. It then hands any cold-start deep link to AppLinks before setting content. The
 * content composes the main screen, the player overlay, a verify-code demo shown only when the app
 * is debuggable, and the privacy consent overlay. onNewIntent sends warm-start links to the same
 * AppLinks handling.
 */
package cn.ixvalia.nikap

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cn.ixvalia.nikap.ui.MainScreen
import cn.ixvalia.nikap.ui.NikapTheme
import cn.ixvalia.nikap.ui.registerScreens
import cn.ixvalia.nikap.ui.account.VerifyCodeDemo
import cn.ixvalia.nikap.ui.cast.CastLog
import cn.ixvalia.nikap.ui.player.AppLinks
import cn.ixvalia.nikap.ui.player.PlayerExtrasOverlay
import cn.ixvalia.nikap.ui.profile.PrivacyConsentOverlay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        preferHighRefreshRate()
        registerScreens()
        CastLog.flushPending()
        // 冷启动深链：进 UI 前交给 AppLinks 处理。
        AppLinks.onCreate(this)
        setContent {
            NikapTheme {
                MainScreen()
                // 播放相关的全局浮层，压在底层 UI 之上。
                PlayerExtrasOverlay()
                // 仅 debug 构建：验证码 Demo 屏。
                if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    VerifyCodeDemo()
                }
                // 隐私协议同意浮层。
                PrivacyConsentOverlay()
            }
        }
    }

    /** 把窗口刷新率拉到当前分辨率下设备支持的最高档（如 90/120Hz）。 */
    private fun preferHighRefreshRate() {
        // Any throwable is swallowed, so a failure here leaves the window at its default refresh
        // rate and never stops startup.
        try {
            // API 30+ reads the activity's own display and older versions use the deprecated
            // default display; a null display returns without changing anything.
            val display = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else @Suppress("DEPRECATION") windowManager.defaultDisplay) ?: return
            val current = display.mode
            // Only modes with the current physical size are candidates, so resolution never
            // changes. E.g. 1080x2400 at 60Hz with 90/120Hz modes at that size and a 1440p 120Hz
            // mode picks 1080x2400@120.
            val best = display.supportedModes
                .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
                .maxByOrNull { it.refreshRate } ?: return
            val attrs = window.attributes
            // The 1f margin ignores near-equal rates such as 59.94 vs 60. Assigning the attributes
            // back to the window applies the new preferred mode.
            if (best.refreshRate > current.refreshRate + 1f || attrs.preferredDisplayModeId != best.modeId) {
                attrs.preferredDisplayModeId = best.modeId
                attrs.preferredRefreshRate = best.refreshRate
                window.attributes = attrs
            }
        } catch (_: Throwable) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of the activity's intent see this link
        // rather than the launch intent.
        setIntent(intent)
        // 热启动的深链经这里交给 AppLinks 处理。
        AppLinks.handle(this, intent)
    }
}
