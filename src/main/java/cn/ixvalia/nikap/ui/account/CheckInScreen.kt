package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.tap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Daily check-in (the home check-in button's page). The state map is the data of
// member/checkin: points, daily_points, checked_today and cards [{points, claimed}]. Opening the
// page checks in once for the day; a tap on an unclaimed card claims it.

/** Int value of [key] in a check-in state map; 0 when absent. */
internal fun int_(map: Map<String, Any>, key: String): Int = JsonValue.int(map[key]) ?: 0

@Suppress("UNCHECKED_CAST")
private fun checkInState(data: Any?): Map<String, Any> = JsonValue.obj(data).filterValues { it != null } as Map<String, Any>

/** Reads the member's check-in state; a failure sets [error]. */
internal suspend fun load(loading: MutableState<Boolean>, state: MutableState<Map<String, Any>>, error: MutableState<String>) {
    loading.value = true
    error.value = ""
    try {
        state.value = checkInState(Account.request("member/checkin"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: ""
    } finally {
        loading.value = false
    }
}

/** Checks in once per screen when the state says today is not done yet. */
internal suspend fun autoCheckIn(
    state: MutableState<Map<String, Any>>, autoTried: MutableState<Boolean>, requestKey: String, dailyPoints: Int,
    busy: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>,
    scope: CoroutineScope, shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState,
    burst: MutableIntState, animate: Boolean,
) {
    if (autoTried.value || state.value.isEmpty() || JsonValue.bool(state.value["checked_today"])) return
    autoTried.value = true
    submit(requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst, animate, -1)
}

/**
 * Checks in (card -1) or claims card [index] under the day's [requestKey]; the answer is the new
 * state. A failure shows in [notice].
 */
internal suspend fun submit(
    requestKey: String, dailyPoints: Int, state: MutableState<Map<String, Any>>, busy: MutableState<Boolean>,
    loading: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>, scope: CoroutineScope,
    shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState,
    animate: Boolean, index: Int,
) {
    if (busy.value || loading.value) return
    busy.value = true
    notice.value = ""
    try {
        val before = int_(state.value, "points")
        state.value = checkInState(Account.request("member/checkin", mapOf("key" to requestKey, "card" to index)))
        showGain(before, dailyPoints, state, scope, shownPoints, pop, burstCount, burst, animate)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        notice.value = e.message ?: error.value
    } finally {
        busy.value = false
    }
}

/** Reads the state again (back from elsewhere) and shows any points gained meanwhile. */
internal suspend fun refreshAfterTask(
    state: MutableState<Map<String, Any>>, loading: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope,
    notice: MutableState<String>, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState,
    shownPoints: MutableIntState,
) {
    val before = int_(state.value, "points")
    load(loading, state, error)
    if (error.value.isNotEmpty()) notice.value = error.value
    showGain(before, int_(state.value, "daily_points"), state, scope, shownPoints, pop, burstCount, burst, true)
}

/** "+gain" pop, one coin per [dailyPoints] (1–12) in the burst, and the points counting up when [animate]. */
private fun showGain(
    before: Int, dailyPoints: Int, state: MutableState<Map<String, Any>>, scope: CoroutineScope, shownPoints: MutableIntState,
    pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState, animate: Boolean,
) {
    val after = int_(state.value, "points")
    val gain = after - before
    if (gain <= 0 || !animate) {
        shownPoints.intValue = after
        return
    }
    pop.value = gain
    burstCount.intValue = (gain / dailyPoints.coerceAtLeast(1)).coerceIn(1, 12)
    burst.intValue++
    scope.launch {
        for (step in 1..20) {
            shownPoints.intValue = before + gain * step / 20
            delay(30)
        }
    }
}

@Composable
fun CheckInScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val state = remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    val error = remember { mutableStateOf("") }
    val shownPoints = remember { mutableIntStateOf(0) }
    val autoTried = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    val pop = remember { mutableStateOf(0) }
    val burstCount = remember { mutableIntStateOf(0) }
    val burst = remember { mutableIntStateOf(0) }
    // One key per day, so a repeated request the same day claims nothing twice.
    val requestKey = remember { "checkin-" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    val dailyPoints = int_(state.value, "daily_points")
    LaunchedEffect(Unit) {
        autoCheckInFlow(loading, state, error, shownPoints, autoTried, requestKey, dailyPoints, busy, notice, scope, pop, burstCount, burst)
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { observerRefresh(state, loading, error, scope, notice, pop, burstCount, burst, shownPoints) }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    val colors = Cinema.colors
    Column(Modifier.fillMaxSize().background(colors.background)) {
        PageTopBar(tr("يوقلىما"))
        LoadingState(loading.value, error.value, state.value.isEmpty()) { scope.launch { load(loading, state, error) } }
        if (state.value.isEmpty()) return@Column
        Box(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(20.dp)).background(Coin.heroBlue).padding(24.dp),
            contentAlignment = Alignment.Center) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(Coin.face))
                Text(shownPoints.intValue.toString(), color = Coin.onBlue, fontSize = IosText.largeTitle, fontWeight = FontWeight.Bold)
            }
            // The "+gain" rises and fades after each gain; burst keys it, burstCount sizes it.
            if (pop.value > 0) {
                val rise = remember(burst.intValue) { Animatable(0f) }
                LaunchedEffect(burst.intValue) { rise.animateTo(1f, tween(900)) }
                Text("+${pop.value}", Modifier.align(Alignment.TopEnd).graphicsLayer {
                    translationY = -40f * rise.value; alpha = 1f - rise.value
                    scaleX = 1f + burstCount.intValue * 0.05f; scaleY = scaleX
                }, color = Coin.gold, fontSize = IosText.title2, fontWeight = FontWeight.Bold)
            }
        }
        val cards = JsonValue.list(state.value["cards"])
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            cards.forEachIndexed { i, card ->
                val claimed = JsonValue.bool(card["claimed"])
                Column(
                    Modifier.weight(1f).height(72.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (claimed) Coin.locked else Coin.giftTile)
                        .tap { if (!claimed) scope.launch { cardSubmit(i, requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst) } },
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text((i + 1).toString(), color = colors.foreground, fontSize = IosText.caption)
                    Text("+" + JsonValue.text(card["points"]), color = Coin.accent, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (notice.value.isNotEmpty()) Text(notice.value, Modifier.padding(16.dp), color = colors.foreground, fontSize = IosText.footnote)
    }
}
