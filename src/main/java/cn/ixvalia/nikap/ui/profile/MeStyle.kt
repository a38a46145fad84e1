/*
 * Two composable getters pick a color pair from Cinema.colors.dark when they are read, so the
 * result follows the current theme.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.ixvalia.nikap.ui.Cinema

/** 「我的」页按钮色系：深色模式深蓝、浅色模式浅蓝，及其上的文字色。 */
internal object MeStyle {
    val blue: Color @Composable get() = if (Cinema.colors.dark) Color(0xFF386BB8) else Color(0xFF99C7FC)
    val onBlue: Color @Composable get() = if (Cinema.colors.dark) Color.White else Color(0xFF1A2947)
}
