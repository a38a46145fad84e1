/*
 * Reports a receiver's details to member/cast/check, ignoring request failures.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context
import cn.ixvalia.nikap.core.Account
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("CONTEXTUAL")
suspend fun dlnaReportBlocked(device: DlnaDevice, context: Context) {
    // Collection gets 1500 ms; on timeout only the three device fields are sent.
    val values = HashMap(withTimeoutOrNull(1500) { dlnaReportBlockedBody(context, device) }.orEmpty())
    // Capped at 120 characters; overrides any collected value under this key.
    values["receiver_brand"] = device.brand.take(120)
    values["receiver_model"] = device.model.take(120)
    values["device_name"] = device.name.take(120)
    runCatching { Account.request("member/cast/check", values) }
}
