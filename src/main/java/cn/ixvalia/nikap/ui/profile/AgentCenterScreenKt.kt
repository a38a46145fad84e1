/*
 * Shows an agent earnings page built from the "member/agent" response, plus a public entry point
 * that leaves right away. loadAgentCenter fills four MutableState holders owned by
 * AgentCenterSimpleScreen, which renders from them: login prompt, balance cards and rules, empty
 * state, or error with retry. The first load runs when the screen's effect starts and again
 * whenever Account.scope changes. A confirmed withdrawal posts to "member/agent/withdraw" and
 * replaces the shown data with the reply.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.PagingSpinner
import cn.ixvalia.nikap.ui.account.LibraryEmptyState
import cn.ixvalia.nikap.ui.account.LoginRequiredState
import cn.ixvalia.nikap.ui.account.PrimaryButton
import cn.ixvalia.nikap.ui.account.SecondaryButton
import cn.ixvalia.nikap.ui.account.errorText
import cn.ixvalia.nikap.ui.purchase.ComingSoon

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The effect runs once when this composable enters composition: it calls Nav.back() and then
 * ComingSoon.feature(), so the screen never stays in place.
 */
@Composable
fun AgentCenterScreen() { LaunchedEffect(Unit) { Nav.back(); ComingSoon.feature() } }

/**
 * Uses Locale.US so the decimal separator is always a period. For example, "12.5" becomes "12.50",
 * while null or non-numeric text becomes "—".
 */
internal fun amount(v: Any?): String = JsonValue.text(v).toBigDecimalOrNull()?.let { "%.2f".format(Locale.US, it) } ?: "—"

/**
 * When logged out, it marks the load as loaded and returns without touching loading, error or
 * data.
 */
private suspend fun loadAgentCenter(loaded: MutableState<Boolean>, loading: MutableState<Boolean>, error: MutableState<String?>, data: MutableState<Map<String, Any?>?>) {
    // Clearing the error before the request removes the retry message while the new attempt runs.
    if (!Account.isLoggedIn()) { loaded.value = true; return }; loading.value = true; error.value = null
    // CancellationException is rethrown so that leaving the screen cancels the coroutine instead
    // of showing an error.
    try { data.value = JsonValue.obj(Account.request("member/agent")); loaded.value = true }
    catch (e: CancellationException) { throw e }
    // 401/403/404 means the account has no agent access: show the empty state instead of an error
    catch (e: ServiceFailure) { if (e.status in setOf(401,403,404)) { data.value = null; loaded.value = true } else error.value = errorText(e) }
    catch (e: Exception) { error.value = errorText(e) }
    finally { loading.value = false }
}

/**
 * All state is remembered locally; the data map is null until a load succeeds, and also after an
 * access-denied reply.
 */
@Composable
private fun AgentCenterSimpleScreen() { val c = Cinema.colors; val context = LocalContext.current; val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<Map<String, Any?>?>(null) }; val loaded = remember { mutableStateOf(false) }; val loading = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }; val showConfirm = remember { mutableStateOf(false) }; val busy = remember { mutableStateOf(false) }
    // Keying on Account.scope reloads the page whenever that value changes, not just on the first
    // composition.
    LaunchedEffect(Account.scope) { loadAgentCenter(loaded, loading, error, data) }
    Column(Modifier.fillMaxSize()) { PageTopBar(tr("ۋاكالەتچى مەركىزى")); Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) { val d = data.value
        // The three cards read the "balance", "today_earnings" and "total_earnings" keys; only the
        // first card (index 0) gets the accent background.
        if (!Account.isLoggedIn()) LoginRequiredState(Icons.Outlined.People, tr("ھېساباڭىزغا ۋاكالەتچى ھوقۇقى بېرىلگەندىن كېيىن بۇ بەتنى ئىشلىتەلەيسىز."))
        else if (d != null) { Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { listOf(tr("قالدۇق سومما") to "balance", tr("بۈگۈنلۈك كىرىم") to "today_earnings", tr("جەمئىي كىرىم") to "total_earnings").forEachIndexed { i, (label, key) -> Column(Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(if (i==0) c.accent.copy(alpha=.20f) else c.panel).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) { Text("¥${amount(d[key])}", color=c.foreground, fontSize=18.sp, fontWeight=FontWeight.Black, maxLines=1); Text(label, color=c.foreground.copy(alpha=.6f), fontSize=11.sp, textAlign=TextAlign.Center) } } }
            // The button only opens the confirmation dialog; the busy flag shows that a withdrawal
            // request is in progress.
            PrimaryButton(tr("نەقلەشتۈرۈش"), busy = busy.value, onClick = { showConfirm.value = true })
            // The min and max lines are added only when their keys are present in the response, so
            // the list has three to five entries.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.panel).padding(16.dp), verticalArrangement=Arrangement.spacedBy(10.dp)) { Text(tr("كىرىم قائىدىسى"), color=c.foreground, fontSize=16.sp, fontWeight=FontWeight.Bold); val rules = mutableListOf(tr("سىز تەكلىپ قىلغان دوستلار ئەزا بولسا ياكى كىنو سېتىۋالسا، سىز ئۇلارنىڭ ھەر بىر زاكازىدىن پايدا ئالىسىز."), tr("دوستلار ئەپنى سىزنىڭ ئۇلانمىڭىز ئارقىلىق چۈشۈرسە، ئاپتوماتىك سىزگە باغلىنىدۇ.")); d["withdrawal_min"]?.let { rules.add(tr("ئەڭ تۆۋەن نەقلەشتۈرۈش سوممىسى: ¥{0}", amount(it))) }; d["withdrawal_max"]?.let { rules.add(tr("بىر قېتىمدا ئەڭ كۆپ: ¥{0}", amount(it))) }; rules.add(tr("نەقلەشتۈرۈش ئىلتىماسىنى خىزمەتچىلەر تەكشۈرۈپ، ئۈندىدار ئارقىلىق پۇل ئەۋەتىدۇ.")); rules.forEach { line -> Text("• $line", color=c.foreground.copy(alpha=.75f), fontSize=13.sp) } }
            SecondaryButton(tr("ئەپنى تەشۋىق قىلىمەن"), onClick = { shareApp(context) }, modifier = Modifier.fillMaxWidth())
        } else if (loaded.value && error.value == null) LibraryEmptyState(Icons.Outlined.People, tr("ۋاكالەتچى مەركىزى تېخى ئېچىلمىغان"), tr("ھېساباڭىزغا ۋاكالەتچى ھوقۇقى بېرىلگەندىن كېيىن بۇ بەتنى ئىشلىتەلەيسىز."))
        // The spinner shows only while nothing is loaded yet, so a retry over existing data keeps
        // the cards visible. An error shows the message and a retry button that reloads the agent
        // data.
        if (loading.value && d == null) PagingSpinner(); error.value?.let { Text(it, modifier=Modifier.fillMaxWidth(), color=c.foreground.copy(alpha=.7f), fontSize=13.sp, textAlign=TextAlign.Center); SecondaryButton(tr("قايتا سىناش"), onClick = { scope.launch { loadAgentCenter(loaded, loading, error, data) } }, modifier = Modifier.fillMaxWidth()) }
    } }
    // The trailing lambda hides the dialog when it is dismissed.
    if (showConfirm.value) IosSystemAlert(tr("نەقلەشتۈرەمسىز؟"), null, listOf(IosAlertButton(tr("ۋاز كېچىش"), 1), IosAlertButton(tr("نەقلەشتۈرۈش")) {
        // busy is set before launching so the button reacts at once. The withdrawal reply replaces
        // the data map. A failure goes to the shared error text, whose retry button reloads the
        // page rather than repeating the withdrawal.
        busy.value = true; scope.launch { try { data.value = JsonValue.obj(Account.request("member/agent/withdraw", emptyMap())) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = errorText(e) } finally { busy.value = false } }
    })) { showConfirm.value = false }
}
