/*
 * Lists membership plans from a cache, keeps one selected and runs the checkout that pays for it.
 * Plan and order maps are read through small JsonValue accessors that fall back across several key
 * spellings. MembershipScreen refreshes the plans on entry and whenever Account.scope changes. It
 * sends a signed-in user to CheckoutScreen with the chosen plan id and a signed-out user to login.
 * CheckoutScreen keeps the order, the chosen method and the last tried channel in remembered
 * state; paying either retries the current order or requests a new one, and the check button
 * reconciles it with the service. The module-level payQr carries a QR payload from launchIfReady
 * to the checkout screen.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.pay.PayResult
import cn.ixvalia.nikap.core.pay.payOrder
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.agent.QrCode
import cn.ixvalia.nikap.ui.tap
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun planId(plan: Map<String, Any?>) = JsonValue.text(plan["id"])
/**
 * Each elvis picks the first key whose value is not null: vips_name, then name, then title; the
 * price reads vips_nprice before price.
 */
private fun planName(plan: Map<String, Any?>) = JsonValue.text(plan["vips_name"] ?: plan["name"] ?: plan["title"])
private fun planPrice(plan: Map<String, Any?>) = JsonValue.text(plan["vips_nprice"] ?: plan["price"])

/** Loads the plans (`v5/vip/index`, cached) and keeps the selection on one of them. */
suspend fun loadMembership(
    loading: MutableState<Boolean>,
    plans: MutableState<List<Map<String, Any?>>>,
    message: MutableState<String>,
    selected: MutableState<String>,
) {
    // loading is set and any old message cleared before the fetch, so the screen can show a
    // spinner instead of a stale error.
    loading.value = true
    message.value = ""
    try {
        // An empty result from the load falls back to whatever plans the cache already holds
        // instead of blanking the list.
        plans.value = MembershipCache.load().ifEmpty { MembershipCache.plans }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure the cached plans stay visible and the error text is shown beside them.
        plans.value = MembershipCache.plans
        message.value = errorText(e)
    } finally {
        loading.value = false
    }
    // Runs after every load: if the selected id is gone, or still "" on first load, the first
    // plan's id is chosen; with no plans it becomes "", which disables the buy button.
    if (plans.value.none { planId(it) == selected.value }) selected.value = plans.value.firstOrNull()?.let(::planId).orEmpty()
}

/** Membership plans in the panel; buying one goes to checkout (login first). */
@Composable
fun MembershipScreen(onDismiss: () -> Unit) {
    val c = Cinema.colors
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    // Seeded from the cache, so known plans show at once, before the refresh finishes.
    val plans = remember { mutableStateOf(MembershipCache.plans) }
    val message = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf("") }
    // Keyed on Account.scope, so a login or logout while the panel is open reloads the plans.
    LaunchedEffect(Account.scope) { refreshMembership(loading, plans, message, selected) }
    Column(Modifier.fillMaxSize().background(c.background)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("ئەزالىق ئېچىش"), Modifier.weight(1f), color = c.foreground, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.size(36.dp).clip(CircleShape).background(c.ink.copy(alpha = 0.08f)).tap(onDismiss), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Close, tr("تاقاش"), Modifier.size(18.dp), tint = c.foreground)
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The membership status line only appears for a signed-in user.
            if (Account.isLoggedIn()) Text(Account.membershipStatus(), color = c.secondary, fontSize = 13.sp)
            plans.value.forEach { plan ->
                val on = planId(plan) == selected.value
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.panel)
                        .border(if (on) 2.dp else 0.5.dp, if (on) c.accent else c.ink.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                        .tap { selected.value = planId(plan) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(planName(plan), Modifier.weight(1f), color = c.foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("¥${planPrice(plan)}", color = c.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The spinner appears only when there is nothing else to show; with cached plans the
            // list stays up during the refresh.
            if (loading.value && plans.value.isEmpty()) LoadingRow()
            if (message.value.isNotEmpty()) Text(message.value, color = c.secondary, fontSize = 13.sp)
            // The retry button is offered only after loading finished and still left the list
            // empty.
            if (!loading.value && plans.value.isEmpty()) SecondaryButton(tr("قايتا سىناش"), Modifier.fillMaxWidth()) {
                scope.launch { refreshMembership(loading, plans, message, selected) }
            }
            // The id is copied into a local before onDismiss, so the pushed checkout gets the plan
            // selected at tap time.
            PrimaryButton(Account.membershipActionTitle, enabled = selected.value.isNotEmpty()) {
                if (!Account.isLoggedIn()) Nav.openLogin()
                else { val id = selected.value; onDismiss(); Nav.push { CheckoutScreen("vip", id) } }
            }
        }
    }
}

@Composable
private fun LoadingRow() = Box(Modifier.fillMaxWidth().heightIn(min = 120.dp), contentAlignment = Alignment.Center) {
    androidx.compose.material3.CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = Cinema.colors.secondary)
}

/** The QR code a native/QR payment asks to show, until paid or left. */
private val payQr = mutableStateOf<String?>(null)

private fun orderNumber(order: Map<String, Any?>) = JsonValue.text(order["number"])
/**
 * Only the exact status text "paid" counts; any other or missing status is treated as unpaid.
 */
private fun paid(order: Map<String, Any?>) = JsonValue.text(order["status"]) == "paid"

/** Starts paying [order] through the chosen method's channel once it carries payment data and is unpaid. */
internal fun launchIfReady(
    methods: List<PayMethod>,
    scope: CoroutineScope,
    attemptedChannel: MutableState<String>,
    selectedMethod: MutableState<String>,
    context: Context,
    message: MutableState<String>,
    order: Map<String, Any?>,
) {
    // Returns silently if the selected method is not in the list, if the order is already paid, or
    // if it carries no payment object yet.
    val method = methods.firstOrNull { it.id == selectedMethod.value } ?: return
    if (paid(order) || JsonValue.obj(order["payment"]).isEmpty()) return
    // A channel already tried on this order wins over the method's default, so a retried order is
    // paid through the channel it was created for.
    val channel = attemptedChannel.value.ifEmpty { method.channel }
    scope.launch {
        // Success, Pending and Opened all get the same prompt and nothing is marked complete here;
        // only reconcile marks completion. Qr also stores its payload for the checkout screen to
        // draw.
        message.value = when (val r = payOrder(context, mapOf("id" to method.id, "channel" to channel), order)) {
            PayResult.Success, PayResult.Pending, is PayResult.Opened -> tr("تۆلىگەندىن كېيىن «تەكشۈرۈش» نى بېسىڭ.")
            PayResult.Cancelled -> tr("تۆلەش بىكار قىلىندى.")
            PayResult.Unsupported -> tr("بۇ تۆلەش ئۇسۇلى ھازىرچە ئىشلىمەيدۇ.")
            is PayResult.Failed -> r.message.ifEmpty { tr("تۆلەش مەغلۇپ بولدى.") }
            is PayResult.Qr -> { payQr.value = r.value; tr("ئىككىلىك كودنى سايىلەپ تۆلەڭ.") }
        }
    }
}

/** Asks the service for the order's real state (`GET orders/<number>`); a paid order completes and reloads the profile. */
internal suspend fun reconcile(
    number: String,
    context: Context,
    checking: MutableState<Boolean>,
    completed: MutableState<Boolean>,
    order: MutableState<Map<String, Any?>>,
    message: MutableState<String>,
) {
    // An order without a number cannot be looked up, and a check already in flight is not doubled.
    if (number.isEmpty() || checking.value) return
    checking.value = true
    try {
        // An empty reply keeps the previous order, so the paid test below then decides on the
        // order already held.
        val next = JsonValue.obj(Account.request("orders/$number"))
        if (next.isNotEmpty()) order.value = next
        if (paid(order.value)) {
            completed.value = true
            // The QR is cleared once paid, so it is not shown again on this or a later checkout.
            payQr.value = null
            attempt { Account.loadProfile() }
            toast(context, tr("تۆلەش تاماملاندى"))
        } else message.value = tr("تۆلەش تېخى تاماملانمىدى.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = errorText(e)
    } finally {
        checking.value = false
    }
}

/** Pays for a product ([kind] `vip` or `episode`): pick a channel, create or retry the order, then check it. */
@Composable
fun CheckoutScreen(kind: String, productId: String) {
    val c = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt on each recomposition from AppConfig: the title falls back to name, the channel to
    // id, and an empty icon becomes null; entries without an id are dropped.
    val methods = AppConfig.paymentMethods.map {
        PayMethod(JsonValue.text(it["id"]), JsonValue.text(it["title"] ?: it["name"]), JsonValue.text(it["channel"] ?: it["id"]), JsonValue.text(it["icon"]).ifEmpty { null })
    }.filter { it.id.isNotEmpty() }
    // Fixed for the life of this screen; it is joined with the channel when an order is requested,
    // so with key K and channel x every request for x carries "K:x", while another channel gets a
    // different key.
    val requestKey = remember { UUID.randomUUID().toString() }
    val order = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val attemptedChannel = remember { mutableStateOf("") }
    val selectedMethod = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val completed = remember { mutableStateOf(false) }
    // When the selected id is not among the methods, including the initial "", the first method is
    // selected, or "" if there are none.
    LaunchedEffect(methods) { if (methods.none { it.id == selectedMethod.value }) selectedMethod.value = methods.firstOrNull()?.id.orEmpty() }
    // Clears a QR left over from an earlier checkout when this screen first appears.
    LaunchedEffect(Unit) { payQr.value = null }
    // A plan is looked up only for vip; an episode purchase shows a generic title and no price.
    val plan = MembershipCache.plans.firstOrNull { kind == "vip" && planId(it) == productId }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("تۆلەش"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            GroupCard {
                GroupRow(plan?.let(::planName) ?: if (kind == "vip") tr("ئەزالىق") else tr("ئايرىم سېتىۋېلىش"), plan?.let { "¥${planPrice(it)}" }.orEmpty(), chevron = false)
                orderNumber(order.value).takeIf { it.isNotEmpty() }?.let { GroupDivider(); GroupRow(tr("زاكاز نومۇرى"), it, chevron = false) }
            }
            // Once paid, only the confirmation and a back button are shown; return@Column skips
            // the method list and the pay controls.
            if (completed.value) {
                Text(tr("تۆلەش تاماملاندى"), color = c.foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                PrimaryButton(tr("بىلدىم")) { Nav.back() }
                return@Column
            }
            GroupCard {
                methods.forEachIndexed { i, m ->
                    if (i > 0) GroupDivider()
                    GroupRow(m.title, if (m.id == selectedMethod.value) "✓" else "", chevron = false, onClick = { selectedMethod.value = m.id })
                }
            }
            if (methods.isEmpty()) Text(tr("بۇ تۆلەش ئۇسۇلى ھازىرچە ئىشلىمەيدۇ."), color = c.secondary, fontSize = 13.sp)
            // Drawn from a 480-pixel bitmap at 220dp; when the bitmap cannot be made, nothing is
            // shown.
            payQr.value?.let { value ->
                QrCode.bitmap(value, 480)?.let { Image(it.asImageBitmap(), null, Modifier.size(220.dp).align(Alignment.CenterHorizontally)) }
            }
            if (message.value.isNotEmpty()) Text(message.value, color = c.secondary, fontSize = 13.sp)
            PrimaryButton(tr("تۆلەش"), enabled = selectedMethod.value.isNotEmpty(), busy = busy.value) {
                val method = methods.firstOrNull { it.id == selectedMethod.value } ?: return@PrimaryButton
                // busy greys the pay button until finally resets it, even when the request throws.
                busy.value = true
                message.value = ""
                scope.launch {
                    try {
                        val number = orderNumber(order.value)
                        // The same order is paid again on its own channel; another channel makes a new order.
                        if (number.isNotEmpty() && attemptedChannel.value == method.channel) {
                            retryOrder(number, order, methods, scope, attemptedChannel, selectedMethod, context, message)
                        } else {
                            // A new order is requested when there is none yet or the channel
                            // changed; the key carries the channel so each channel's order has its
                            // own key.
                            requestOrder(method.channel, kind, productId, "$requestKey:${method.channel}", attemptedChannel, order, methods, scope, selectedMethod, context, message)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        message.value = errorText(e)
                    } finally {
                        busy.value = false
                    }
                }
            }
            // The check button appears only once an order number exists; its label turns to an
            // ellipsis while a check runs.
            if (orderNumber(order.value).isNotEmpty()) SecondaryButton(if (checking.value) "…" else tr("تەكشۈرۈش"), Modifier.fillMaxWidth()) {
                scope.launch { reconcileOrder(orderNumber(order.value), context, checking, completed, order, message) }
            }
        }
    }
}
