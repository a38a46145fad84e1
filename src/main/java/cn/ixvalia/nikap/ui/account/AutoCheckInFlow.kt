/*
 * Loads the account state, copies its loaded points into the displayed counter, then passes every
 * shared state holder to autoCheckIn with a trailing true flag.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun autoCheckInFlow(loading: MutableState<Boolean>, state: MutableState<Map<String, Any>>, error: MutableState<String>, shownPoints: MutableIntState, autoTried: MutableState<Boolean>, requestKey: String, dailyPoints: Int, busy: MutableState<Boolean>, notice: MutableState<String>, scope: CoroutineScope, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState) {
    load(loading, state, error)
    // This runs after load so the counter starts from the freshly loaded map, not from earlier
    // state.
    shownPoints.intValue = intOf(state.value, "points")
    autoCheckIn(state, autoTried, requestKey, dailyPoints, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst, true)
}
