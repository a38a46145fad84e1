/*
 * Runs one step of a staggered entrance animation, springing a shared progress value up to 1 after
 * a wait proportional to the step index.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class EntranceStepAction(
    private val appeared: Boolean,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val step: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Does nothing until the screen has appeared, and skips a step whose progress already
        // reached 1.
        if (appeared && progress.value < 1f) {
            // Staggered entrance: each step starts 80 ms after the previous one.
            delay(step * 80L)
            // For step 3 the spring starts after a 240 ms wait.
            progress.animateTo(1f, iosSpring(0.6f, 0.8f))
        }
    }
}
