package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Content of the vertical swipe stack: while the offset is non-zero, the neighbouring page is drawn
// one container height above or below and slides with the animated offset; the current page is
// always drawn on top, shifted by the same offset.
@Composable
internal fun BoxWithConstraintsScope.verticalSwipeStackContent(
    animatable: Animatable<Float, AnimationVector1D>,
    swipeEnabled: (Boolean) -> Boolean,
    renderNeighborPage: @Composable (Boolean) -> Unit,
    renderCurrentPage: @Composable () -> Unit,
) {
    val containerHeightPx = constraints.maxHeight.toFloat()

    // At rest (offset 0) no neighbour is composed at all, so only the current page renders.
    if (animatable.value != 0f) {
        val swipingUp = animatable.value < 0f
        if (swipeEnabled(swipingUp)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Swiping up (negative offset) puts the neighbour one height below, moving
                        // with the finger. With height 2000 and offset -300 it sits at 1700.
                        translationY = animatable.value + if (swipingUp) containerHeightPx else -containerHeightPx
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                renderNeighborPage(swipingUp)
            }
        }
    }

    // Composed after the neighbour so it draws on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationY = animatable.value
            },
        contentAlignment = Alignment.TopStart,
    ) {
        renderCurrentPage()
    }
}
