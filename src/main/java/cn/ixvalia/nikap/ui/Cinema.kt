package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/** 当前主题的配色入口。 */
object Cinema {
    val colors: CinemaColors
        /**
         * Composable getter that reads LocalCinema.current, so it is only usable during
         * composition.
         */
        @Composable @ReadOnlyComposable get() = LocalCinema.current

    /**
     * iOS systemGreen, the same in both modes. A plain value, so it can be read outside
     * composition (e.g. inside remember).
     */
    val green = Color(0xFF34C759)
}

/** Secondary text and glyph color (iOS secondaryLabel) of the current palette. */
val systemSecondary: Color
    @Composable get() = Cinema.colors.textSecondary
