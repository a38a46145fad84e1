/*
 * Delegates to loadMembership with the same four state holders, in the same order, suspending
 * until it returns.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.MutableState

suspend fun refreshMembership(
    loading: MutableState<Boolean>,
    plans: MutableState<List<Map<String, Any?>>>,
    message: MutableState<String>,
    selected: MutableState<String>
) {
    loadMembership(loading, plans, message, selected)
}
