/*
 * Supplies the composable content for the login flow: a dimmed scrim and a bottom sheet, both
 * drawn inside an AnimatedVisibilityScope, plus an icon and two legal pages. Tapping the scrim
 * sets LoginPanel.shown to false, but the card inside the sheet swallows its own taps, so only
 * taps outside the card close the panel. The sheet uses imePadding, so the card lifts above the
 * keyboard.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.profile.LegalPage
import cn.ixvalia.nikap.ui.tap

public object `ComposableSingletons$LoginScreenKt` {
  // Dimmed scrim behind the login panel; tapping it hides the panel.
  internal val loginScrim: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .tap(remember { { LoginPanel.shown = false } })
    )
  }

  // Bottom sheet holding the login screen.
  internal val loginSheet: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.BottomCenter) {
      // The card takes 60% of the padded height and rounds only its top corners, so it reads as a
      // sheet rising from the bottom edge.
      Box(
          Modifier.fillMaxWidth()
              .fillMaxHeight(0.6f)
              .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
              .background(Cinema.colors.panel)
              // Consumes taps on the card so they don't reach the scrim.
              .tap(remember { {} })
      ) {
        LoginScreen()
      }
    }
  }

  /**
   * The null contentDescription makes the icon decorative, so accessibility services skip it.
   */
  internal val wechatIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.me_pay_wechat),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
  }

  /**
   * Only the boolean differs from privacyPolicyPage, so that flag alone decides which page
   * LegalPage shows.
   */
  internal val userAgreementPage: @Composable () -> Unit = {
    LegalPage(true)
  }

  internal val privacyPolicyPage: @Composable () -> Unit = {
    LegalPage(false)
  }
}
