/*
 * Returns the offset to zero with a 200 ms tween, suspending until it ends.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun Animatable<Float, AnimationVector1D>.settle() {
    animateTo(0f, tween(durationMillis = 200))
}
