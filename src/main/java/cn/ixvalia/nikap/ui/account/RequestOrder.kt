/*
 * Creates an order with one request to the orders endpoint, stores the resulting map in the order
 * state, then passes it to launchIfReady with the payment method state.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import kotlinx.coroutines.CoroutineScope

suspend fun requestOrder(
    ch: String,
    kind: String,
    productId: String,
    requestKey: String,
    attemptedChannel: MutableState<String>,
    order: MutableState<Map<String, Any?>>,
    methods: List<PayMethod>,
    scope: CoroutineScope,
    selectedMethod: MutableState<String>,
    context: Context,
    message: MutableState<String>
) {
    // Set before the request, so the attempted channel stays recorded even when the response is
    // later discarded.
    attemptedChannel.value = ch
    val snapshot = Account.scope
    // The four body fields are sent exactly as given, and the response becomes the map held by
    // order.
    val next = JsonValue.obj(
        Account.request(
            "orders",
            mapOf(
                "kind" to kind,
                "product_id" to productId,
                "request_key" to requestKey,
                "channel" to ch
            )
        )
    )
    // Ignore the response if the account scope changed while the request was running
    if (snapshot != Account.scope) return
    // Unlike retryOrder, an empty response map is still stored and passed on here.
    order.value = next
    launchIfReady(methods, scope, attemptedChannel, selectedMethod, context, message, next)
}
