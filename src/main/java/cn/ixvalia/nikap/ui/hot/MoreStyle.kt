/*
 * Gives the colors for the hot page's panels, nested chips and secondary text, switching on
 * Cinema.colors.dark. Each getter is composable and is worked out again on every read.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.ixvalia.nikap.ui.Cinema

// 热门页弹层/底栏用的语义色，跟随深浅模式。
private object MoreStyle {
    /** 弹层与底栏的实底。 */
    val panel
        @Composable get() = if (Cinema.colors.dark) Color(0xFF151515) else Color(0xFFF9F9F9)

    /** 弹层内的嵌套块。 */
    val chip
        @Composable get() = if (Cinema.colors.dark) Color(0xFF1F1F1F) else Color(0xFFECECEC)

    /** 弹层里的次要色。 */
    val muted
        @Composable get() = if (Cinema.colors.dark) Color.White.copy(alpha = 0.62f) else Color(0xFF5E6B80)
}
