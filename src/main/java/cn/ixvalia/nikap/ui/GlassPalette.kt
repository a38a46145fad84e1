package cn.ixvalia.nikap.ui

import androidx.compose.ui.graphics.Color

/** 玻璃效果用到的几种颜色。 */
class GlassPalette(
    val fill: Color,
    val fallback: Color,
    val scrollFill: Color,
    val rim: Color,
    val rimBottom: Color,
    val shade: Color,
) {
    /** 视频背景上的玻璃：在 fill 的透明度上再加 0.14，最多到不透明。 */
    val videoFill: Color get() = fill.copy(alpha = (fill.alpha + 0.14f).coerceAtMost(1f))
}
