/*
 * Supplies the check-in screen's colors and gradients. Fixed tokens are plain values.
 * Theme-dependent ones are composable getters that read Cinema.colors.dark on every access. The
 * button gradient swaps its horizontal direction when L10n reports a right-to-left language.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.ui.Cinema

/** Check-in screen color and gradient tokens. */
object Coin {
    /**
     * buttonStart and buttonEnd feed only the button gradient at the bottom, which reverses their
     * order for right-to-left languages.
     */
    val buttonStart = Color(0xFF6BA8FC)
    val buttonEnd = Color(0xFF387DF2)

    val icon: Brush = Brush.verticalGradient(listOf(Color(0xFF80B8FF), Color(0xFF4587F5)))
    val light = Color(0xFFFFC78C)
    val mid = Color(0xFFFF8C59)
    val gold = Color(0xFFFFAD33)
    /**
     * Runs top to bottom through light, mid and gold, so editing those three fields changes this
     * gradient too.
     */
    val face: Brush = Brush.verticalGradient(listOf(light, mid, gold))

    // Theme-dependent colors.
    val accent: Color
        /**
         * Reading Cinema.colors.dark on each access lets this follow theme changes, but it can
         * only be read inside composition.
         */
        @Composable get() = Color(if (Cinema.colors.dark) 0xFF8CBFFF else 0xFF3378EB)
    val card: Color
        @Composable get() = if (Cinema.colors.dark) Color(0xFF1C1C21) else Color.White
    val tile: Color
        /**
         * In dark mode this is translucent white, so its look depends on the surface drawn beneath
         * it.
         */
        @Composable get() = if (Cinema.colors.dark) Color.White.copy(alpha = 0.06f) else Color(0xFFF3F4F7)
    val giftTile: Color
        @Composable get() = if (Cinema.colors.dark) Color.White.copy(alpha = 0.06f) else Color(0xFFF2F7FF)
    val locked: Color
        @Composable get() = if (Cinema.colors.dark) Color.White.copy(alpha = 0.14f) else Color(0xFFC7CCD6)
    val heroBlue: Color
        @Composable get() = Color(if (Cinema.colors.dark) 0xFF386BB8 else 0xFF99C7FC)
    val onBlue: Color
        @Composable get() = if (Cinema.colors.dark) Color.White else Color(0xFF1A2947)

    // Gradient direction is reversed for right-to-left languages.
    val button: Brush get() = if (L10n.language.isRtl) Brush.horizontalGradient(listOf(buttonEnd, buttonStart))
    else Brush.horizontalGradient(listOf(buttonStart, buttonEnd))
}
