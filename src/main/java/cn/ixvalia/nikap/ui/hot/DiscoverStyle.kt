/*
 * Fixed colors for the discover styling, where muted is white at 62% opacity.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.ui.graphics.Color

object DiscoverStyle
{
    val orange = Color(0xFFF26B1C)

    val panel = Color(0xFF1C1C1C)
    val chip = Color(0xFF292929)
    val muted = Color.White.copy(alpha = 0.62F)
}
