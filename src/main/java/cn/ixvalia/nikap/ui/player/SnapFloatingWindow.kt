/*
 * Places the window at once on the side recorded in onRight and at the fraction yFrac between the
 * given minY and maxY, without animation.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun snapFloatingWindow(x: Animatable<Float, AnimationVector1D>, maxX: Float, margin: Float, y: Animatable<Float, AnimationVector1D>, minY: Float, maxY: Float, onRight: MutableState<Boolean>, yFrac: MutableState<Float>) {
    x.snapTo(if (onRight.value) maxX else margin)
    y.snapTo(minY + yFrac.value * (maxY - minY))
}
