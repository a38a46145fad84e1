/*
 * Builds the app theme: it picks dark or light from Appearance.mode (SYSTEM defers to the device
 * setting), maps the chosen CinemaColors onto a Material 3 color scheme, switches typography slots
 * to UyghurFont and sets layout direction from L10n.language. NikapTheme provides the palette,
 * backdrop color and default text style to everything it wraps. System bar icon colors are shared
 * between SystemBarsFollowTheme and StatusBarIcons through StatusBarOverride.depth: while depth is
 * above zero the theme leaves the icons alone, and the override that brings depth back to zero
 * restores the theme's icons.
 */
package cn.ixvalia.nikap.ui

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.L10n

/** Light/dark colors. The sky palette is the same as the light one. */
val LightColors = CinemaColors(
    false,
    Color.White,
    Color(0xFFF2F2F5),
    Color(0xFF3283E2),
    Color.Black,
    Color.Black,
    Color.Black,
    Color.Black,
    card = Color.White,
    cardRaw = Color(0xFFF2F2F7),
    elevated = Color(0xFFF2F2F7),
    inner = Color(0xFFE5E5EA),
    strong = Color.Black.copy(alpha = 0.12f),
    textSecondary = Color(0x993C3C43),
    text3 = Color(0x4D3C3C43),
    textMuted = Color(0x4D3C3C43),
)

val SkyColors = LightColors

val BlackColors = CinemaColors(
    true,
    Color.Black,
    Color(0xFF1C1C1E),
    Color(0xFF58A9FF),
    Color(0xFF98989F),
    Color.White,
    Color(0xFF58A9FF),
    Color.White,
    card = Color(0xFF1C1C1E),
    cardRaw = Color(0xFF1C1C1E),
    elevated = Color(0xFF2C2C2E),
    inner = Color(0xFF2C2C2E),
    strong = Color.White.copy(alpha = 0.16f),
    textSecondary = Color(0x99EBEBF5),
    text3 = Color(0x4DEBEBF5),
    textMuted = Color(0x4DEBEBF5),
)

/**
 * The LightColors default applies only when code reads LocalCinema outside NikapTheme; being
 * static, a new value recomposes the whole provided subtree rather than tracking individual reads.
 */
val LocalCinema: ProvidableCompositionLocal<CinemaColors> = staticCompositionLocalOf { LightColors }

// Bundled Uyghur-capable typeface used throughout the app.
val UyghurFont = FontFamily(Font(R.font.ukij_tor))

/** Flat material scheme + cinema palette + global Uyghur-capable font + language-based layout direction. */
@Composable
fun NikapTheme(content: @Composable () -> Unit) {
    val dark = when (Appearance.mode) {
        AppearanceMode.DARK -> true
        AppearanceMode.LIGHT -> false
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
    }
    val colors = if (dark) BlackColors else LightColors
    // Only five roles come from the palette; every other Material role keeps the stock
    // darkColorScheme or lightColorScheme value.
    val scheme = if (dark) darkColorScheme(
        primary = colors.accent,
        background = colors.background,
        onBackground = colors.foreground,
        surface = colors.panel,
        onSurface = colors.foreground,
    ) else lightColorScheme(
        primary = colors.accent,
        background = colors.background,
        onBackground = colors.foreground,
        surface = colors.panel,
        onSurface = colors.foreground,
    )
    // Read before the new MaterialTheme is applied, so this is the typography of the enclosing
    // composition.
    val base = MaterialTheme.typography
    // Only fontFamily changes, so sizes and weights stay as in base; slots not listed here, such
    // as displayMedium or headlineSmall, keep the base font.
    val typography = base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = UyghurFont),
        headlineLarge = base.headlineLarge.copy(fontFamily = UyghurFont),
        headlineMedium = base.headlineMedium.copy(fontFamily = UyghurFont),
        titleLarge = base.titleLarge.copy(fontFamily = UyghurFont),
        titleMedium = base.titleMedium.copy(fontFamily = UyghurFont),
        titleSmall = base.titleSmall.copy(fontFamily = UyghurFont),
        bodyLarge = base.bodyLarge.copy(fontFamily = UyghurFont),
        bodyMedium = base.bodyMedium.copy(fontFamily = UyghurFont),
        bodySmall = base.bodySmall.copy(fontFamily = UyghurFont),
        labelLarge = base.labelLarge.copy(fontFamily = UyghurFont),
        labelMedium = base.labelMedium.copy(fontFamily = UyghurFont),
        labelSmall = base.labelSmall.copy(fontFamily = UyghurFont),
    )
    val direction = if (L10n.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    SystemBarsFollowTheme(dark)
    MaterialTheme(colorScheme = scheme, typography = typography) {
        // Provided inside MaterialTheme, so content sees these values; a Text with no explicit
        // style gets the palette foreground, UyghurFont and 17 sp.
        CompositionLocalProvider(
            LocalCinema provides colors,
            LocalLayoutDirection provides direction,
            LocalGlassBackdropColor provides colors.background,
            LocalTextStyle provides TextStyle(color = colors.foreground, fontFamily = UyghurFont, fontSize = 17.sp),
        ) { content() }
    }
}

/** Keeps the status bar (time / battery) legible as the appearance changes. Skipped in the preview. */
@Composable
private fun SystemBarsFollowTheme(dark: Boolean) {
    val view = LocalView.current
    // In a preview there is no real window, so the function returns before registering any effect.
    if (view.isInEditMode) return
    // SideEffect runs after every successful composition, so the icons are reapplied whenever dark
    // changes.
    SideEffect {
        // If the view's context is not itself an Activity, nothing is changed.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // The contrast-enforcement window properties exist from API 29; turning them off stops the
        // system drawing its own scrim behind the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // Yield while StatusBarIcons overrides these icons; it restores them on dispose.
        if (StatusBarOverride.depth == 0) {
            val controller = WindowCompat.getInsetsController(window, view)
            // A true value asks for dark icons on a light bar, so a dark theme (dark = true) gets
            // false and light icons.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
}

/** Pins the status-bar / gesture-bar icon color (`light` = light icons). */
@Composable
fun StatusBarIcons(light: Boolean) {
    val view = LocalView.current
    // The effect is keyed only on light, so rememberUpdatedState lets onDispose restore the
    // current theme rather than the one in effect when the override began.
    val dark by rememberUpdatedState(Cinema.colors.dark)
    // When light changes, the old effect disposes first (depth 1 to 0, theme icons restored), then
    // the new one runs (0 to 1, new icons set).
    DisposableEffect(light) {
        val ctl = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        // Raising depth before setting the icons makes later SystemBarsFollowTheme effects skip
        // their update.
        StatusBarOverride.depth++
        ctl?.isAppearanceLightStatusBars = !light
        ctl?.isAppearanceLightNavigationBars = !light
        onDispose {
            // The theme icons are restored only when the last active override leaves; a null
            // controller still counts toward depth.
            StatusBarOverride.depth--
            if (StatusBarOverride.depth == 0) {
                ctl?.isAppearanceLightStatusBars = !dark
                ctl?.isAppearanceLightNavigationBars = !dark
            }
        }
    }
}
