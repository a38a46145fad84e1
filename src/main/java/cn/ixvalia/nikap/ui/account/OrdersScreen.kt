/*
 * Shows the signed-in account's purchased episodes as a list of rows, fetched from the member
 * orders endpoint. OrdersScreen owns the list state and reloads it each time Account.scope
 * changes. loadOrders uses a shared ticket counter so that only the latest request can write rows,
 * error or loading. Each PurchasedRow then loads its own movie detail to resolve the episode
 * number and whether it is playable, and a tap either opens the movie or retries a failed load.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun OrdersScreen() {
    // These four states are handed to loadOrders, which is the only code here that writes rows,
    // error, loading and ticket.
    val rows = remember { mutableStateOf(emptyList<PurchasedEpisode>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val ticket = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val accountScope = Account.scope
    // Keyed on accountScope, so switching accounts resets it to false and the empty-list item
    // stays hidden until the new account's first load finishes.
    val loaded = remember(accountScope) { mutableStateOf(false) }
    // Restarts when Account.scope changes, which cancels any load still running for the previous
    // scope.
    LaunchedEffect(accountScope) {
        // Drop rows of the previous account before reloading.
        rows.value = emptyList()
        loadOrders(ticket, error, rows, loading)
        loaded.value = true
    }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("زاكازلىرىم"))
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                !Account.isLoggedIn() -> item(content = ordersLoginRequiredItem)
                // Keying rows by their key keeps each PurchasedRow's remembered movie and retry
                // state attached to the same purchase when the list changes.
                rows.value.isNotEmpty() -> items(rows.value, key = { it.key }) { item ->
                    PurchasedRow(item)
                }
                // The empty item shows only once a load has finished with no rows and no error, so
                // it never appears while loading or alongside an error.
                loaded.value && !loading.value && error.value == null -> item(content = ordersEmptyItem)
            }
            if (Account.isLoggedIn()) item {
                LoadingState(
                    loading = loading.value,
                    error = error.value,
                    empty = rows.value.isEmpty() && (loading.value || error.value != null),
                    onRetry = { scope.launch { loadOrders(ticket, error, rows, loading) } },
                )
            }
        }
    }
}

private suspend fun loadOrders(
    ticket: MutableIntState,
    error: MutableState<String?>,
    rows: MutableState<List<PurchasedEpisode>>,
    loading: MutableState<Boolean>,
) {
    val requestTicket = ticket.intValue + 1
    ticket.intValue = requestTicket
    // Captured before the request so that a response arriving after an account switch is not
    // written into the new account's list.
    val accountScope = Account.scope
    error.value = null
    if (!Account.isLoggedIn()) {
        rows.value = emptyList()
        return
    }
    loading.value = true
    try {
        val response = JsonValue.obj(Account.request("member/orders"))
        // Both checks are needed: the ticket rejects superseded calls, and the scope rejects
        // responses that belong to an account that is no longer current.
        if (requestTicket == ticket.intValue && accountScope == Account.scope) {
            rows.value = PurchasedEpisode.parse(response)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Errors and the loading flag are gated only on the ticket, so a stale call cannot clear
        // the spinner or set an error while a newer call is still running.
        if (requestTicket == ticket.intValue) error.value = errorText(exception)
    } finally {
        if (requestTicket == ticket.intValue) loading.value = false
    }
}

@Composable
private fun PurchasedRow(purchase: PurchasedEpisode) {
    val colors = Cinema.colors
    val movie = remember { mutableStateOf<Movie?>(null) }
    val episodeNumber = remember { mutableStateOf(purchase.number) }
    val available = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val retryTicket = remember { mutableIntStateOf(0) }
    val accountScope = Account.scope

    // Runs once per row and again each time the account scope changes or a tap bumps retryTicket.
    LaunchedEffect(accountScope, retryTicket.intValue) {
        loading.value = true
        failed.value = false
        try {
            // A null detail result is turned into an exception so that it goes down the same
            // failed path as a network error.
            val (loadedMovie, response) = loadMovieDetail(purchase.movieId) ?: throw IllegalStateException()
            movie.value = loadedMovie
            // Matches by episode id when the purchase has one, and otherwise by episode number
            // text. For example, with an empty episodeId and number "3", the entry whose "episode"
            // field is "3" is chosen. If nothing matches, available keeps its earlier value.
            JsonValue.list(response["episodes"]).firstOrNull { item ->
                if (purchase.episodeId.isEmpty()) JsonValue.text(item["episode"]) == purchase.number
                else JsonValue.text(item["id"]) == purchase.episodeId
            }?.let {
                // The purchase's own number is replaced only by a non-empty resolved number.
                JsonValue.text(it["episode"]).takeIf(String::isNotEmpty)?.let { resolved ->
                    episodeNumber.value = resolved
                }
                available.value = JsonValue.bool(it["available"])
            }
        } catch (exception: Exception) {
            // The Exception catch also traps cancellation, so cancellation is rethrown here before
            // the row is marked failed.
            if (exception is CancellationException) throw exception
            failed.value = true
        } finally {
            loading.value = false
        }
    }

    val accent = colors.accent
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.panel)
            .border(1.dp, colors.ink.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
            .tap {
                val target = movie.value
                // Opening requires both a loaded movie and a playable episode; while the row is
                // loading, or when it is loaded but unavailable, a tap does nothing.
                if (target != null && available.value) {
                    Nav.openMovie(target.copy(
                        resumeEpisodeId = purchase.episodeId.ifEmpty { null },
                    ))
                } else if (failed.value) retryTicket.intValue++
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Poster(
            movie.value?.image.orEmpty(),
            Modifier.size(width = 64.dp, height = 92.dp).clip(RoundedCornerShape(10.dp)),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                movie.value?.title ?: if (failed.value) tr("كىنو ئۇچۇرىنى يۈكلىيەلمىدى.") else tr("يۈكلىنىۋاتىدۇ…"),
                color = colors.foreground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (episodeNumber.value.isNotEmpty()) {
                    Text(
                        tr("{0}-قىسىم", episodeNumber.value),
                        Modifier.clip(RoundedCornerShape(50)).background(accent.copy(alpha = 0.14f))
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                        color = accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Icon(Icons.Filled.Verified, contentDescription = null,
                    tint = colors.foreground.copy(alpha = 0.45f), modifier = Modifier.size(14.dp))
                Text(tr("سېتىۋېلىندى"), color = colors.foreground.copy(alpha = 0.45f), fontSize = 11.sp)
            }
            if (failed.value) {
                Text(tr("قايتا سىناش"), color = colors.link, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else if (movie.value != null && !available.value && !loading.value) {
                Text(tr("بۇ قىسىم ھازىرچە قويۇلمايدۇ."), color = colors.foreground.copy(alpha = 0.5f), fontSize = 12.sp)
            }
        }
        if (loading.value) {
            CircularProgressIndicator(Modifier.size(22.dp), color = accent, strokeWidth = 2.dp)
        } else if (movie.value != null && available.value) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.7f)))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
    }
}
