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
    /** Raised card or sheet. */
    val card: Color,
    /** Flat fill of a card drawn without glass, e.g. the search field. */
    val cardRaw: Color,
    /** A surface raised above a card, e.g. a reply bubble. */
    val elevated: Color,
    /** Inset well inside a card, e.g. a code digit box. */
    val inner: Color,
    /** Hairline border that still reads on cardRaw. */
    val strong: Color,
    /** iOS secondaryLabel. */
    val textSecondary: Color,
    /** iOS tertiaryLabel. */
    val text3: Color,
    /** Placeholder and hint text. */
    val textMuted: Color,
) {
    // The foreground under the other names some screens use for primary text.
    val text: Color get() = foreground
    val textPrimary: Color get() = foreground
    val onSurface: Color get() = foreground
    /** Quiet hint text, the same as textMuted. */
    val subtle: Color get() = textMuted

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
