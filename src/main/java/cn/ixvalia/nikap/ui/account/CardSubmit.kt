/*
 * This suspend wrapper forwards one card's index and the shared screen state holders to submit,
 * and always passes true.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun cardSubmit(index: Int, requestKey: String, dailyPoints: Int, state: MutableState<Map<String, Any>>, busy: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>, scope: CoroutineScope, shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState) {
    // The argument order differs from this function's own parameters: index moves to the end,
    // after the fixed true flag, so any reorder must match submit's signature.
    submit(requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst, true, index)
}
