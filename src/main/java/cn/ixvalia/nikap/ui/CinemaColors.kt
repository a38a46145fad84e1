package cn.ixvalia.nikap.ui

import androidx.compose.ui.graphics.Color

/** 按配色方案解析出的颜色。 */
data class CinemaColors(
    val dark: Boolean,
    val background: Color,
    val panel: Color,
    val accent: Color,
    val secondary: Color,
    val foreground: Color,
    val link: Color,
    val ink: Color,
) {
    /**
     * The same two stops in both modes, independent of dark.
     */
    val actionGradient = listOf(Color(0xFF61B0FF), Color(0xFF2E80E6))
    /** systemBlue. */
    val systemBlue: Color get() = if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    /** Tab bar inactive item. */
    val tabInactive: Color get() = if (dark) Color(0xFFF7F5F0) else Color.Black
    /** Tab bar active item. */
    val tabActive: Color get() = if (dark) Color(0xFF3AAEFF) else Color(0xFF007AFF)
    /**
     * In light mode the active title stays black instead of tabActive.
     */
    val tabActiveTitle: Color get() = if (dark) tabActive else Color.Black

    /**
     * Light mode uses 35% of the dark opacity: the default 0.4 gives alpha 0.14.
     */
    fun shadow(darkOpacity: Float = 0.4f): Color =
        Color.Black.copy(alpha = if (dark) darkOpacity else darkOpacity * 0.35f)
}
