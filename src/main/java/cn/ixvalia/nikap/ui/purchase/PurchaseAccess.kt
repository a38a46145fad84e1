/*
 * Drives the locked-episode purchase flow: EpisodePurchaseButton calls PurchaseAccess.request,
 * PurchaseAccessOverlay shows a scrim and bottom sheet whenever PurchaseAccess.episodeId is
 * non-null, and ComingSoonDialog shows an alert whenever ComingSoon.message is set. Both overlays
 * read Compose state held in singletons, so any write to that state recomposes the hosts that read
 * it. Every way out of the sheet (scrim tap, back press, close button, either link) goes through
 * PurchaseAccess.dismiss, which clears episodeId and runs the stored callback.
 */
package cn.ixvalia.nikap.ui.purchase

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Youth
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.account.CheckoutScreen
import cn.ixvalia.nikap.ui.liquidGlass
import cn.ixvalia.nikap.ui.profile.IosSystemAlert
import cn.ixvalia.nikap.ui.tap

/**
 * Holds the payment request for a locked episode. While payment is closed,
 * every request only shows the "coming soon" alert ([ComingSoon]).
 */
internal object PurchaseAccess {

    /** Episode ID carrying an in-flight payment request; null if none. */
    internal var episodeId by mutableStateOf<String?>(null)

    /**
     * Callback kept for the current sheet; dismiss runs it once and then drops it.
     */
    private var onDismiss: (() -> Unit)? = null

    /** Requests purchase of the locked episode; currently shows the coming-soon alert. */
    fun request(episodeId: String, onDismiss: () -> Unit = {}) {
        // The only effect here is setting ComingSoon.message through ComingSoon.payment(), which
        // makes ComingSoonDialog appear on its next composition.
        ComingSoon.payment()
    }

    internal fun dismiss() {
        // The null guard makes repeat calls harmless, for example a back press arriving after the
        // close button, so the callback fires at most once per open sheet; episodeId is cleared
        // before the callback so the overlay starts closing and any dismiss made from inside the
        // callback returns early.
        if (episodeId == null) return
        episodeId = null
        onDismiss?.invoke()
        onDismiss = null
    }
}

@Composable
fun EpisodePurchaseButton(episodeId: String, needsPurchase: Boolean, onDismiss: () -> Unit = {}) {
    // Emits nothing unless all three hold: the episode needs purchase, Youth.isOn() is false and
    // AppConfig.show("pay") is true; for example needsPurchase true with show("pay") false renders
    // no button.
    if (!needsPurchase || Youth.isOn() || !AppConfig.show("pay")) return
    Box(
        Modifier
            .heightIn(min = 38.dp)
            .liquidGlass(RoundedCornerShape(50), interactive = true)
            .tap { PurchaseAccess.request(episodeId, onDismiss) }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(tr("ئايرىم سېتىۋېلىش"), color = Color.White, fontSize = 15.sp)
    }
}

@Composable
fun PurchaseAccessOverlay() {
    val episodeId = PurchaseAccess.episodeId
    val visible = episodeId != null
    // Back is intercepted only while the sheet is visible, so elsewhere the system back behaves
    // normally.
    BackHandler(enabled = visible) { PurchaseAccess.dismiss() }
    // The scrim fades while the sheet slides up from its own full height ({ it }), both over 220
    // ms so they move together.
    AnimatedVisibility(visible, enter = fadeIn(tween(220)), exit = fadeOut(tween(220)), content = purchaseScrim)
    AnimatedVisibility(
        visible,
        Modifier.fillMaxSize(),
        enter = slideInVertically(tween(220)) { it },
        exit = slideOutVertically(tween(220)) { it },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // During the exit animation episodeId is already null but the content is still
            // composed; orEmpty then yields an empty id, which disables the purchase link.
            PurchaseAccessSheet(episodeId.orEmpty())
        }
    }
}

@Composable
private fun PurchaseAccessSheet(episodeId: String) {
    val c = Cinema.colors
    AppDirection {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(c.background)
                // swallows taps so they don't reach the dismissing backdrop
                .tap { }
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Close button and title share one Box so the title stays centered across the full
            // width whatever the button's size.
            Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .liquidGlass(CircleShape, interactive = true)
                        .tap { PurchaseAccess.dismiss() }
                        .semantics { contentDescription = tr("تاقاش") },
                    Alignment.Center,
                ) { Icon(Icons.Rounded.Close, null, Modifier.size(18.dp), c.foreground) }
                Text(
                    tr("كۆرۈش ھوقۇقى"),
                    Modifier.align(Alignment.Center),
                    color = c.foreground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    tr("بۇ مەزمۇننى سېتىۋالغاندىن كېيىن كۆرەلەيسىز."),
                    color = c.foreground,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
                // Enabled only for a non-empty id; dismissing first closes the sheet and runs its
                // callback before the checkout screen is pushed.
                LinkButton(tr("سېتىۋېلىش"), episodeId.isNotEmpty()) {
                    PurchaseAccess.dismiss()
                    Nav.push { CheckoutScreen("episode", episodeId) }
                }
                // The membership link is always enabled and likewise dismisses before navigating.
                LinkButton(tr("ئەزالىق ئېچىش")) {
                    PurchaseAccess.dismiss()
                    Nav.openMembership()
                }
                Text(
                    tr("ئەزالىقنىڭ بۇ مەزمۇننى ئۆز ئىچىگە ئېلىشى مۇلازىمەت قائىدىسىگە باغلىق."),
                    color = c.secondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun LinkButton(title: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = Cinema.colors
    Row(
        Modifier
            .heightIn(min = 44.dp)
            .then(if (enabled) Modifier.tap(onClick) else Modifier)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = if (enabled) c.accent else c.secondary, fontSize = 17.sp)
    }
}

@Composable
fun ComingSoonDialog() {
    // Renders nothing while no message is set; setting ComingSoon.message is what opens the alert.
    val message = ComingSoon.message ?: return
    AppDirection {
        IosSystemAlert(tr("ئىقتىدار تەييارلىنىۋاتىدۇ"), message, tr("بىلدىم")) {
            // Clearing the message on confirm removes the alert at the next recomposition.
            ComingSoon.message = null
        }
    }
}
