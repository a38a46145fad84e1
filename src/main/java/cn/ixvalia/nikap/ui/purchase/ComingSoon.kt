package cn.ixvalia.nikap.ui.purchase

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.tr

/**
 * "Coming soon" alert: holds a short localized message for the payment or
 * feature gate.
 */
internal object ComingSoon {

    /** State holding the currently-shown message, or null when not visible. */
    internal var message by mutableStateOf<String?>(null)

    /** Shows the "payment unavailable coming soon" alert. */
    fun payment() {
        // Passing the text through tr localizes it, and any non-null message makes the alert
        // visible until it is reset to null.
        message = tr("تۆلەش ئىقتىدارى تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.")
    }

    /** Shows the "this feature unavailable coming soon" alert. */
    fun feature() {
        message = tr("بۇ ئىقتىدار تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.")
    }
}
