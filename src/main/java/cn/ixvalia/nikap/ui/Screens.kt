/*
 * Holds one mutable composable slot per tab, each showing a PlaceholderPage until it is
 * overwritten.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable

/** 各 tab 真页面（[registerScreens] 把真实屏幕填进来，未注册前为占位页）。 */
object Screens {
    /**
     * registerScreens assigns this slot itself.
     */
    var home: @Composable () -> Unit = { PlaceholderPage("推荐", "首页视频流") }
    var shorts: @Composable () -> Unit = { PlaceholderPage("短剧", "纯竖屏feed") }
    var browse: @Composable () -> Unit = { PlaceholderPage("大厅", "热门榜 + 全分类内容库") }
    var profile: @Composable () -> Unit = { PlaceholderPage("会员", "订阅 + 设置") }
}
