/*
 * Holds fixed sizes and accent colors, plus composable getters that pick a translucent text or
 * separator color by whether Cinema.colors reports dark mode; those getters only work inside
 * composition.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.Cinema

/**
 * "我的" iOS 设置页语义色和尺寸。
 */
object AccountGroup {
    val RADIUS: Dp = 26.dp
    val ROW: Dp = 52.dp

    val GRAY = Color(0xFF8E8E93)
    val GREEN = Color(0xFF34C759)
    val WECHAT = Color(0xFF08C261)

    /**
     * Each getter re-reads Cinema.colors.dark on every call, so it follows a theme switch without
     * storing any state.
     */
    @Composable
    @ReadOnlyComposable
    fun secondary(): Color = if (Cinema.colors.dark) Color(0x99EBEBF5) else Color(0x993C3C43)

    @Composable
    @ReadOnlyComposable
    fun tertiary(): Color = if (Cinema.colors.dark) Color(0x4DEBEBF5) else Color(0x4D3C3C43)

    @Composable
    @ReadOnlyComposable
    fun separator(): Color = if (Cinema.colors.dark) Color(0x99545458) else Color(0x4A3C3C43)
}
