/*
 * Jumps the offset to a target at once, with no animation.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.snapToTarget(target: Float) {
    snapTo(target)
}
