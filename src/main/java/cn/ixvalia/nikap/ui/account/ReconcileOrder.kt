/*
 * Forwards all six arguments unchanged and in the same order to reconcile, so callers share its
 * checking, completion, order and message state.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun reconcileOrder(
    number: String,
    context: Context,
    checking: MutableState<Boolean>,
    completed: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    message: MutableState<String>
) {
    // Suspends until reconcile returns, so callers resume only after it finishes.
    reconcile(number, context, checking, completed, order, message)
}
