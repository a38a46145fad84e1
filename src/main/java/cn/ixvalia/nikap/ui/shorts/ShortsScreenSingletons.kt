/*
 * Holds composable lambdas as single shared instances: a retry label, the shorts screen and the
 * genre row. @JvmField exposes each one as a plain static field.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema

internal object ShortsScreenSingletons {
    @JvmField
    val retryButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        // The label text goes through tr and is drawn in the theme's accent color.
        Text(
            text = tr("قايتا سىناش"),
            color = Cinema.colors.accent,
        )
    }

    @JvmField
    val shortsScreen: @Composable (() -> Unit) = @Composable {
        ShortsScreen()
    }

    @JvmField
    val genreRow: @Composable (() -> Unit) = @Composable {
        GenreRow()
    }
}
