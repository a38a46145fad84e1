package cn.ixvalia.nikap.ui.home

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.rememberTabsCovered

// Gradient-filled flame that bobs vertically unless the tabs are covered.
// Uses Offscreen compositing so the SrcIn gradient tints only the flame glyph,
// not the Box background. In dark mode, a radial glow in the accent color sits
// behind the flame.
@Composable
private fun FlameBadge() {
    val c = Cinema.colors
    val covered = rememberTabsCovered().value
    // While covered, no infinite transition is created, so the flame stays still at offset 0.
    val tilt = if (covered) {
        0f
    } else {
        val t = rememberInfiniteTransition(label = "flame")
        // Negative values lift the flame, rising up to 2dp over 1800 ms and settling back.
        t.animateFloat(0f, -2f, infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "f").value
    }
    val painter = rememberVectorPainter(NikapIcons.flame)
    Box(Modifier.width(30.dp).height(34.dp).offset(y = tilt.dp).rotate(12f), contentAlignment = Alignment.Center) {
        if (c.dark) {
            // The circle takes the default radius of half the 30dp width, 15dp, while the gradient
            // spans 0.9 × 30 = 27dp, so the circle's edge sits about 56% of the way through the
            // fade.
            Box(Modifier.size(30.dp).graphicsLayer { alpha = 0.55f }.drawBehind {
                drawCircle(
                    Brush.radialGradient(
                        listOf(c.accent, c.accent.copy(alpha = 0f)),
                        radius = size.width * 0.9f,
                    )
                )
            })
        }
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .shadow(0.dp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // SrcIn keeps the gradient only where the flame has already drawn pixels, so
                    // drawContent must run first; drawn before the glyph, the gradient would have
                    // nothing to mask against.
                    drawRect(
                        Brush.verticalGradient(listOf(Color(0xFFFFE59E), Color(0xFFF58F3D), Color(0xFFCC4729))),
                        blendMode = BlendMode.SrcIn
                    )
                }
        )
    }
}
