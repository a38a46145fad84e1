/*
 * Refreshes the account screen after a task, but only once account data has been loaded.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun observerRefresh(state: MutableState<Map<String, Any>>, loading: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope, notice: MutableState<String>, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState, shownPoints: MutableIntState) {
    // An empty map means nothing has loaded yet, so refreshAfterTask is skipped entirely.
    if (state.value.isNotEmpty()) refreshAfterTask(state, loading, error, scope, notice, pop, burstCount, burst, shownPoints)
}
