package cn.ixvalia.nikap.ui.purchase

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cn.ixvalia.nikap.ui.tap

/** Dimmed full-screen scrim; tapping it dismisses the pending purchase request. */
internal val purchaseScrim: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .tap { PurchaseAccess.dismiss() }
    )
}
