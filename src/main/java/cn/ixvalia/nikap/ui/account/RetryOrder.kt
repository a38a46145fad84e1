/*
 * Re-requests an existing order by number, then stores the result and hands it to launchIfReady,
 * as requestOrder does.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import kotlinx.coroutines.CoroutineScope

suspend fun retryOrder(
    number: String,
    order: MutableState<Map<String, Any?>>,
    methods: List<PayMethod>,
    scope: CoroutineScope,
    attemptedChannel: MutableState<String>,
    selectedMethod: MutableState<String>,
    context: Context,
    message: MutableState<String>
) {
    val snapshot = Account.scope
    // Sends an empty body, so the order number travels only in the path.
    val next = JsonValue.obj(Account.request("orders/$number/retry", emptyMap()))
    // Ignore the response if the account scope changed while the request was running
    if (snapshot != Account.scope || next.isEmpty()) return
    // Reached only when the scope is unchanged and the response map has at least one entry;
    // attemptedChannel is left untouched.
    order.value = next
    launchIfReady(methods, scope, attemptedChannel, selectedMethod, context, message, next)
}
