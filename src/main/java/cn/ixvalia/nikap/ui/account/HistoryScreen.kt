/*
 * Shows viewing history as a movie grid with pull-to-refresh. When signed in, the list comes from
 * cloud history merged with local history; when signed out, it comes from the local library. A
 * local suspend load function publishes results only while its ticket is still the latest and the
 * account scope has not changed. Changing Account.scope clears the list and starts a fresh load.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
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
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.PageTopBar

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun HistoryScreen() {
    var movies by remember { mutableStateOf<List<Movie>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var ticket by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Each load takes a new ticket; only the latest load may publish its results.
    suspend fun load() {
        ticket = ticket + 1
        val current = ticket
        // Captured so that a response arriving after an account switch is not shown for the new
        // account.
        val ownerScope = Account.scope
        error = null
        if (!Account.isLoggedIn()) {
            movies = emptyList()
            return
        }
        loading = true
        try {
            val remote = CloudHistory.load(movies)
            if (current == ticket && ownerScope == Account.scope) {
                movies = mergedHistory(remote, LocalLibrary.history)
            }
        } catch (err: CancellationException) {
            // Rethrown so cancellation, such as the effect restarting on a scope change, is not
            // shown as an error.
            throw err
        } catch (err: Exception) {
            if (current == ticket) {
                // Keeps any list already shown; only an empty screen falls back to local history.
                if (movies.isEmpty()) movies = LocalLibrary.history
                error = errorText(err)
            }
        } finally {
            // Only the latest load clears the flag, so an older load that finishes late cannot
            // hide a newer load's progress.
            if (current == ticket) loading = false
        }
    }

    val loggedIn = Account.isLoggedIn()
    // Keyed on the scope so it resets to false for each account and the empty message waits for
    // that account's first load.
    var loaded by remember(Account.scope) { mutableStateOf(false) }
    LaunchedEffect(Account.scope) {
        // Cleared first so the previous account's movies are not shown, or passed to
        // CloudHistory.load, during the new load.
        movies = emptyList()
        load()
        loaded = true
    }
    Column(modifier = Modifier.fillMaxSize()) {
        PageTopBar(tr("كۆرگەنلىرىم"))
        // The refresh indicator appears only over a non-empty list; for an empty list,
        // LoadingState shows progress instead.
        PullToRefreshBox(
            isRefreshing = loading && movies.isNotEmpty(),
            onRefresh = { scope.launch { load() } },
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                val displayMovies = if (loggedIn) movies else LocalLibrary.history
                if (displayMovies.isNotEmpty()) MovieGridRows(displayMovies, horizontalSpacing = 10.dp, verticalSpacing = 16.dp)
                else if (!loggedIn) LibraryEmptyState(Icons.Filled.Schedule, tr("ھازىرچە مەزمۇن يوق"), tr("تەپسىلاتىنى كۆرگەن كىنولىرىڭىز بۇ يەردە كۆرۈنىدۇ."))
                else if (loaded && !loading && error == null) LibraryEmptyState(Icons.Filled.Schedule, tr("ھازىرچە مەزمۇن يوق"), tr("كۆرگەن كىنولىرىڭىز بۇ يەردە كۆرۈنىدۇ."))
                if (loggedIn) LoadingState(
                    loading,
                    error,
                    movies.isEmpty() && (loading || error != null)
                ) { scope.launch { load() } }
            }
        }
    }
}
