package cn.ixvalia.nikap.ui.purchase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the payment request for a locked episode. While payment is closed,
 * every request only shows the "coming soon" alert ([ComingSoon]).
 */
internal object PurchaseAccess {

    /** Episode ID carrying an in-flight payment request; null if none. */
    internal var episodeId by mutableStateOf<String?>(null)

    private var onDismiss: (() -> Unit)? = null

    /** Requests purchase of the locked episode; currently shows the coming-soon alert. */
    fun request(episodeId: String, onDismiss: () -> Unit = {}) {
        ComingSoon.payment()
    }

    internal fun dismiss() {
        // Returns early when nothing is pending, so a repeated scrim tap never invokes the
        // callback twice.
        if (episodeId == null) return
        episodeId = null
        onDismiss?.invoke()
        // Cleared after running so a later dismiss cannot reuse a stale callback.
        onDismiss = null
    }
}
