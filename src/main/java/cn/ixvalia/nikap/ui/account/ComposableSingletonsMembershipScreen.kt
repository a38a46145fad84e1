/*
 * Supplies two AnimatedVisibilityScope lambdas for a membership overlay: a full-screen translucent
 * scrim and a bottom sheet that hosts MembershipScreen. Both are stored as values, so callers
 * place them inside their own animated visibility blocks. Closing runs through the shared
 * MembershipPanel.shown flag.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.tap

// Dimmed backdrop; the empty tap handler only swallows touches.
internal val membershipScrim: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).tap(onClick = {}))
    }

/**
 * The outer Box fills the area and aligns its child to BottomCenter, so the panel sits on the
 * bottom edge.
 */
internal val membershipSheet: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The panel takes 80% of the available height (640dp of 800dp), rounds only its top
            // corners, and also swallows taps so they do not reach the scrim.
            Box(Modifier.fillMaxWidth().fillMaxHeight(0.8f).clip(RoundedCornerShape(26.dp, 26.dp, 0.dp, 0.dp)).tap(onClick = {}), contentAlignment = Alignment.TopStart) {
                // Dismissal sets the shared flag instead of calling a passed-in callback.
                MembershipScreen(onDismiss = { MembershipPanel.shown = false })
            }
        }
    }
