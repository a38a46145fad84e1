package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Slides the page out in the swipe direction, commits the switch, then resets the offset.
internal suspend fun Animatable<Float, AnimationVector1D>.commit(
    next: Boolean,
    height: Float,
    onCommitState: State<(Boolean) -> Unit>,
    switchingState: MutableState<Boolean>,
) {
    // Next moves the page up by a full height, previous moves it down.
    val target = if (next) -height else height
    animateTo(target, tween(durationMillis = 220, easing = FastOutSlowInEasing))
    onCommitState.value(next)
    // Reset follows the callback, while the page is off-screen.
    snapTo(0f)
    switchingState.value = false
}
