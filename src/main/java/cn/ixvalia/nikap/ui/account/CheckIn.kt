/*
 * Runs the daily check-in screen. `CheckInScreen` creates the state holders and passes them to
 * top-level suspend functions, which read and write them directly. `load` fetches the check-in
 * map. `submit` posts a claim for one card, then sets a notice and optionally plays `celebrate`
 * based on how far the points rose. `autoCheckIn` calls `submit` once when today's card is
 * unclaimed, and `refreshAfterTask` reloads the map and celebrates any rise. `celebrate` writes
 * the pop amount, coin count and burst counter, which the screen reads to animate the points
 * figure and the coin ring. The `busy` and `loading` flags stop a claim from starting during
 * another claim or a reload.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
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
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.tap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Whenever `JsonValue.int` gives null, for example when the key is missing, this yields 0, so
 * points arithmetic always has a number.
 */
internal fun intOf(map: Map<String, Any>, key: String): Int = JsonValue.int(map[key]) ?: 0

/**
 * Entries with null values are removed before the cast, so the map holds no nulls behind its
 * non-null value type.
 */
@Suppress("UNCHECKED_CAST")
private fun checkInState(data: Any?): Map<String, Any> = JsonValue.obj(data).filterValues { it != null } as Map<String, Any>

/** Loads the member's check-in state (`member/checkin`): points, today's card and the week's cards. */
internal suspend fun load(loading: MutableState<Boolean>, state: MutableState<Map<String, Any>>, error: MutableState<String>) {
    // When logged out, the state is emptied and no request is made. `loading` and `error` stay as
    // they were.
    if (!Account.isLoggedIn()) { state.value = emptyMap(); return }
    // Set before the request, so `submit` refuses to start while the reload runs.
    loading.value = true
    // Clears any earlier message, so a reload that succeeds shows no stale error.
    error.value = ""
    try {
        // On failure this assignment is skipped, so the screen keeps the previous points and
        // cards.
        state.value = checkInState(Account.request("member/checkin"))
    } catch (e: CancellationException) {
        // Cancellation is not turned into a message, and the `finally` block still clears
        // `loading`.
        throw e
    } catch (e: Exception) {
        error.value = errorText(e)
    } finally {
        loading.value = false
    }
}

/** Shows points gained: the "+N" pop, a burst of coins and the count running up to [to]. */
private fun celebrate(scope: CoroutineScope, gained: Int, to: Int, shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState) {
    // A gain of zero or less just sets the figure, with no pop or coins.
    if (gained <= 0) { shownPoints.intValue = to; return }
    pop.value = gained
    // The coin count is clamped to the range 4 to 12. A gain of 2 draws 4 coins, a gain of 7 draws
    // 7, and a gain of 30 draws 12.
    burstCount.intValue = gained.coerceIn(4, 12)
    // Advancing this counter restarts the screen's fly animation, which is keyed on it.
    burst.intValue++
    scope.launch {
        // Counts from the figure currently on screen, not from the old total. For example, with
        // 120 shown and `to` = 150, the figure runs from 120 to 150 over 700 ms.
        val counter = Animatable(shownPoints.intValue.toFloat())
        // Each frame truncates the animated float with `toInt`.
        counter.animateTo(to.toFloat(), tween(700)) { shownPoints.intValue = value.toInt() }
        // Sets the exact total once the animation completes.
        shownPoints.intValue = to
    }
}

/** Claims card [index] (`member/checkin {request_key, index}`); [celebrateGain] plays the gain. */
internal suspend fun submit(
    requestKey: String, dailyPoints: Int, state: MutableState<Map<String, Any>>, busy: MutableState<Boolean>,
    loading: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>, scope: CoroutineScope,
    shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState,
    celebrateGain: Boolean, index: Int,
) {
    // A second tap during a claim or reload is ignored.
    if (busy.value || loading.value) return
    // Set before the request. The main button's tap is attached only while `busy` is false.
    busy.value = true
    error.value = ""
    try {
        // The key is the screen's per-member, per-day key plus the card index, for example
        // "<requestKey>-3" for card 3. Repeating the same card therefore sends the same key.
        val next = checkInState(Account.request("member/checkin", mapOf("request_key" to "$requestKey-$index", "index" to index)))
        // Example: the reply shows 150 points and the old state had 120, so the gain is 30.
        val gained = intOf(next, "points") - intOf(state.value, "points")
        state.value = next
        // When the points did not rise, the notice shows `dailyPoints` instead of the difference.
        notice.value = tr("+{0} نومۇر", if (gained > 0) gained else dailyPoints)
        // With `celebrateGain` false, the figure jumps to the new total with no pop or coins.
        if (celebrateGain) celebrate(scope, gained, intOf(next, "points"), shownPoints, pop, burstCount, burst)
        else shownPoints.intValue = intOf(next, "points")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed claim leaves `state` unchanged and shows the error under the button.
        error.value = errorText(e)
    } finally {
        // Cleared on success, failure and cancellation alike.
        busy.value = false
    }
}

/** Checks in once on opening when today's card is still unclaimed. */
internal suspend fun autoCheckIn(
    state: MutableState<Map<String, Any>>, autoTried: MutableState<Boolean>, requestKey: String, dailyPoints: Int,
    busy: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>,
    scope: CoroutineScope, shownPoints: MutableIntState, pop: MutableState<Int>, burstCount: MutableIntState,
    burst: MutableIntState, celebrateGain: Boolean,
) {
    // Returns early when an attempt was already made, when nothing has loaded (an empty map, for
    // example after a logout or a failed load), or when today's card is already claimed.
    if (autoTried.value || state.value.isEmpty() || JsonValue.bool(state.value["checked_today"])) return
    // Marked before claiming, so a claim that fails is not tried again automatically and the user
    // must tap.
    autoTried.value = true
    // Claims the card at `today_index`. A missing index claims card 0.
    submit(requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst, celebrateGain, intOf(state.value, "today_index"))
}

/** Reloads the state on coming back (e.g. after a task elsewhere) and plays any points gained meanwhile. */
internal suspend fun refreshAfterTask(
    state: MutableState<Map<String, Any>>, loading: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope,
    notice: MutableState<String>, pop: MutableState<Int>, burstCount: MutableIntState, burst: MutableIntState, shownPoints: MutableIntState,
) {
    // The total before the reload. It is 0 when the state is still empty.
    val before = intOf(state.value, "points")
    // If the load fails, the state keeps its value, so `before` equals `after` and nothing is
    // celebrated.
    load(loading, state, error)
    val after = intOf(state.value, "points")
    // Example: 120 before and 150 after gives the notice "+30". `celebrate` then counts the figure
    // up to 150. When `after` is not above `before`, `celebrate` only sets the figure.
    if (after > before) notice.value = tr("+{0} نومۇر", after - before)
    celebrate(scope, after - before, after, shownPoints, pop, burstCount, burst)
}

/** Daily check-in: points, the week's cards (today's claimable), auto check-in on opening. */
@Composable
fun CheckInScreen() {
    val c = Cinema.colors
    // Tied to this screen, so coroutines started from taps and lifecycle events end when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Every holder is remembered without keys. They survive recomposition and reset only when the
    // screen leaves composition.
    val loading = remember { mutableStateOf(false) }
    val state = remember { mutableStateOf<Map<String, Any>>(emptyMap()) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val autoTried = remember { mutableStateOf(false) }
    // The points figure on screen. It is separate from the state's points so it can count up, and
    // it starts at 0.
    val shownPoints = remember { mutableIntStateOf(0) }
    // The amount shown in the "+N" label of the last burst.
    val pop = remember { mutableStateOf(0) }
    val burstCount = remember { mutableIntStateOf(0) }
    // Counts bursts. Each increase replays the coin animation, and 0 means no burst has happened
    // yet.
    val burst = remember { mutableIntStateOf(0) }
    // One key per member and day, so a repeated tap or retry claims at most once.
    val requestKey = remember(Account.scope) { "checkin-${Account.memberId}-" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) }
    // This is 0 until the state has loaded the `daily_points` value.
    val dailyPoints = intOf(state.value, "daily_points")
    // Runs on first composition and again whenever `Account.scope` changes. It does nothing while
    // logged out.
    LaunchedEffect(Account.scope) {
        if (Account.isLoggedIn()) autoCheckInFlow(loading, state, error, shownPoints, autoTried, requestKey, dailyPoints, busy, notice, scope, pop, burstCount, burst)
    }
    val owner = LocalLifecycleOwner.current
    // The observer is re-registered if the lifecycle owner changes.
    DisposableEffect(owner) {
        // `ON_RESUME` also arrives when the observer is added to a lifecycle that is already
        // resumed, so this refresh runs on opening as well as on every return.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) scope.launch { observerRefresh(state, loading, error, scope, notice, pop, burstCount, burst, shownPoints) }
        }
        owner.lifecycle.addObserver(observer)
        // Its result is the effect's disposal, run when the owner changes or the screen leaves.
        LifecycleObserverDisposable(owner.lifecycle, observer)
    }
    // The coin burst: a ring of coins that flies out and fades each time burst advances.
    val fly = remember { Animatable(1f) }
    // `fly` is 1 when idle, so nothing is drawn. A new `burst` value restarts the effect, which
    // snaps `fly` to 0 and runs it to 1 over 900 ms. The `burst > 0` check keeps the first
    // composition silent.
    LaunchedEffect(burst.intValue) { if (burst.intValue > 0) { fly.snapTo(0f); fly.animateTo(1f, tween(900)) } }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("يوقلىما"))
        // When logged out, the page shows only the login prompt and button, and `return@Column`
        // skips the rest of the layout.
        if (!Account.isLoggedIn()) {
            LoginRequiredState(Icons.Filled.Star, tr("كىرگەندىن كېيىن يوقلىما قىلالايسىز."))
            PrimaryButton(tr("كىرىش"), Modifier.padding(24.dp)) { Nav.openLogin() }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Coin.heroBlue).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(56.dp).clip(CircleShape).background(Coin.face))
                    // Shows `shownPoints` rather than the state's `points`, so the counting
                    // animation is visible.
                    Text("${shownPoints.intValue}", color = Coin.onBlue, fontSize = 34.sp, fontWeight = FontWeight.Black)
                    Text(tr("نومۇر"), color = Coin.onBlue.copy(alpha = 0.75f), fontSize = 13.sp)
                }
                // The coins and the "+N" label are drawn only while a burst is running.
                if (fly.value < 1f) {
                    // The coins are spaced evenly round a circle. With 8 coins, coin 2 sits at 90
                    // degrees.
                    repeat(burstCount.intValue) { i ->
                        val angle = Math.toRadians(360.0 * i / burstCount.intValue)
                        Box(Modifier.graphicsLayer {
                            // Each coin moves out along its angle, up to 120 dp when `fly` is 1,
                            // converted to pixels with the density. At `fly` 0.5 a coin is 60 dp
                            // out with alpha 0.5.
                            translationX = (Math.cos(angle) * 120 * fly.value).toFloat() * density
                            translationY = (Math.sin(angle) * 120 * fly.value).toFloat() * density
                            alpha = 1f - fly.value
                        }.size(16.dp).clip(CircleShape).background(Coin.face))
                    }
                    // The label rises 60 dp as it fades.
                    Text("+${pop.value}", Modifier.graphicsLayer { translationY = -60 * fly.value * density; alpha = 1f - fly.value },
                        color = Coin.gold, fontSize = 24.sp, fontWeight = FontWeight.Black)
                }
            }
            // The list is empty before loading, so no card rows are drawn.
            val days = JsonValue.list(state.value["days"])
            // Four cards per row. Seven days give rows of 4 and 3, and the short row is padded at
            // the padding line below.
            days.chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    row.forEach { day ->
                        val index = JsonValue.int(day["index"]) ?: 0
                        val claimed = JsonValue.bool(day["claimed"])
                        val today = index == intOf(state.value, "today_index")
                        // Only today's unclaimed card gets the gift tile and a tap, which launches
                        // `cardSubmit` with the card's index. All other cards are inert.
                        Column(
                            Modifier.weight(1f).aspectRatio(0.8f).clip(RoundedCornerShape(14.dp))
                                .background(if (today && !claimed) Coin.giftTile else Coin.tile)
                                .then(if (today && !claimed) Modifier.tap { scope.launch { cardSubmit(index, requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst) } } else Modifier)
                                .padding(6.dp),
                            Arrangement.SpaceEvenly, Alignment.CenterHorizontally,
                        ) {
                            // The label is one-based: index 0 shows day 1.
                            Text(tr("{0}-كۈن", index + 1), color = c.foreground.copy(alpha = 0.6f), fontSize = 11.sp)
                            // A claimed card shows the coin face, and an unclaimed one a solid
                            // locked color.
                            Box(Modifier.size(26.dp).clip(CircleShape).background(if (claimed) Coin.face else androidx.compose.ui.graphics.SolidColor(Coin.locked)))
                            Text("+${JsonValue.text(day["points"])}", color = if (claimed) Coin.accent else c.foreground, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Empty weighted boxes keep a short last row's cards at the same width as the
                    // full rows.
                    repeat(4 - row.size) { Box(Modifier.weight(1f)) }
                }
            }
            val checked = JsonValue.bool(state.value["checked_today"])
            Box(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(26.dp)).background(Coin.button)
                    .then(if (!checked && !busy.value) Modifier.tap {
                        // `today_index` is read when the tap happens, and `celebrateGain` is true,
                        // so a gain plays the full animation.
                        scope.launch { submit(requestKey, dailyPoints, state, busy, loading, error, notice, scope, shownPoints, pop, burstCount, burst, true, intOf(state.value, "today_index")) }
                    } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (checked) tr("بۈگۈن يوقلىما قىلىندى") else tr("يوقلىما قىلىش"), color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The notice stays until another claim or refresh replaces it, and errors show on a
            // separate line below it.
            if (notice.value.isNotEmpty()) Text(notice.value, color = Coin.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (error.value.isNotEmpty()) Text(error.value, color = SystemRed, fontSize = 13.sp)
        }
    }
}
