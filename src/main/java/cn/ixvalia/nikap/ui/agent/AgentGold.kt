package cn.ixvalia.nikap.ui.agent

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import cn.ixvalia.nikap.ui.Cinema

/** Shared accent colors and gradient for the agent screens. */
internal object AgentGold {
    /**
     * Also the dark-theme label color, so changing it changes text too.
     */
    val light = Color(0xFF94D1FF)
    val mid = Color(0xFF61B0FF)
    val deep = Color(0xFF2E80E6)
    val ink = Color(0xFF0F1F45)
    /**
     * Runs top to bottom, light to deep. Reordering the list flips the gradient.
     */
    val face = Brush.verticalGradient(listOf(light, mid, deep))
    /** soft panel tint — theme-dependent */
    val panel: Color @Composable get() = if (Cinema.colors.dark) Color(0xFF161A26) else Color(0xFFF7F9FF)
    /** accent as text color (dark: [light]) */
    val label: Color @Composable get() = if (Cinema.colors.dark) light else Color(0xFF2E6BAD)
    /** green — theme-dependent */
    val green: Color @Composable get() = if (Cinema.colors.dark) Color(0xFF8CE09E) else Color(0xFF298F4D)
}
