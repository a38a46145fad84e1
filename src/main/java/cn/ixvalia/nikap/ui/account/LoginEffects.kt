/*
 * Gives tappable elements a press animation. iosSpring turns a response time and a damping ratio
 * into a Compose spring. loginPress uses that spring to animate a scale and a dark overlay while
 * the element is held. The animations and the click handler share one interaction source, so the
 * visuals track the same presses that fire onClick.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

/** Spring from a response time and damping ratio. */
fun <T> iosSpring(response: Float, damping: Float): SpringSpec<T> =
    spring(dampingRatio = damping, stiffness = (2.0 * Math.PI / response).let { (it * it).toFloat() })

/** Press effect: spring scale + 0.04 dim overlay while pressed (disabled → no press effect). */
fun Modifier.loginPress(scale: Float, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    composed {
        val interactionSource = remember { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        // With response 0.28 the stiffness is (2π/0.28)² ≈ 22.44² ≈ 503.6. Damping 0.6 is below 1,
        // so the scale overshoots slightly.
        val pressScale by animateFloatAsState(if (pressed && enabled) scale else 1f, iosSpring(0.28f, 0.6f), label = "press")
        val dim by animateFloatAsState(if (pressed && enabled) 0.04f else 0f, iosSpring(0.28f, 0.6f), label = "pressDim")
        // graphicsLayer scales only the drawing, not the layout size. The overlay is drawn after
        // the content, so it darkens it. indication = null leaves this effect as the only press
        // feedback.
        this.graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .drawWithContent { drawContent(); if (dim > 0f) drawRect(Color.Black.copy(alpha = dim)) }
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
    }
