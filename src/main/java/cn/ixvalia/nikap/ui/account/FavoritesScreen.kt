/*
 * Shows the favorites grid. When an account is logged in, it fetches the list from the server each
 * time Account.scope changes and on pull-to-refresh; otherwise it shows LocalLibrary.favorites. A
 * ticket counter and a captured scope let only the newest request update the list, error and
 * loading state. The empty messages and LoadingState below read those three values to decide what
 * to show.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.PageTopBar

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun FavoritesScreen() {
    var movies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var ticket by remember { mutableIntStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Each call takes a new ticket; results of superseded calls are dropped.
    suspend fun load() {
        val requestTicket = ++ticket
        // Captured so that a response arriving after Account.scope has changed is not shown under
        // the new scope.
        val scope = Account.scope
        error = null
        // When logged out, the list is cleared and the call returns before loading is set, so no
        // spinner appears.
        if (!Account.isLoggedIn()) {
            movies = emptyList()
            return
        }
        loading = true
        try {
            val result = Account.request("member/favorites")
            if (requestTicket == ticket && scope == Account.scope) movies = JsonValue.movies(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requestTicket == ticket) error = errorText(e)
        } finally {
            // Only the newest call clears loading, so an older call that finishes late leaves the
            // newer call's spinner on.
            if (requestTicket == ticket) loading = false
        }
    }

    val loggedIn = Account.isLoggedIn()
    // Keyed on Account.scope so it resets to false on a scope change, holding back the logged-in
    // empty message until that scope's first load ends.
    var loaded by remember(Account.scope) { mutableStateOf(false) }
    LaunchedEffect(Account.scope) {
        // Drops the previous scope's list before the new fetch starts.
        movies = emptyList()
        load()
        loaded = true
    }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("ساقلىغانلىرىم"))
        // The pull indicator shows only when refreshing a non-empty list; LoadingState covers the
        // first load.
        PullToRefreshBox(
            isRefreshing = loading && movies.isNotEmpty(),
            onRefresh = { coroutineScope.launch { load() } },
            modifier = Modifier.fillMaxSize()
        ) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp)) {
                val items = if (loggedIn) movies else LocalLibrary.favorites
                if (items.isNotEmpty()) {
                    MovieGridRows(items, spacing = 10.dp, verticalSpacing = 16.dp)
                } else if (!loggedIn) {
                    LibraryEmptyState(Icons.Filled.Favorite, tr("ھازىرچە مەزمۇن يوق"), tr("ساقلىغان كىنولىرىڭىز بۇ يەردە كۆرۈنىدۇ."))
                } else if (loaded && !loading && error == null) {
                    LibraryEmptyState(Icons.Filled.Favorite, tr("ھازىرچە مەزمۇن يوق"), tr("ياقتۇرغان كىنولارنى ساقلىسىڭىز بۇ يەردە كۆرۈنىدۇ."))
                }
                if (loggedIn) {
                    // The third argument is true only while the list is empty and either loading
                    // or failed.
                    LoadingState(loading, error, movies.isEmpty() && (loading || error != null), onRetry = { coroutineScope.launch { load() } })
                }
            }
        }
    }
}
