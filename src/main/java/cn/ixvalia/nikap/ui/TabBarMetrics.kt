/*
 * Fixed dp constants for laying out the bottom tab bar.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 底栏几何尺寸。 */
object TabBarMetrics {
    val HEIGHT = 62.dp        // 栏高
    /**
     * SIDE and BOTTOM are equal, giving matching 21.dp margins.
     */
    val SIDE = 21.dp          // 左右外边距
    val BOTTOM = 21.dp        // 底边距
    val PILL_INSET = 4.dp     // 指示器胶囊内缩
}
