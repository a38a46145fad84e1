package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Poster
import kotlinx.coroutines.launch

@Composable
private fun RecommendFeed(mediaOn: Boolean) {
    val feed = ShortsStore.recommend
    val scope = rememberCoroutineScope()
    val loginKey = Account.contentKey
    // Reload the recommend feed when the account's content key changes.
    LaunchedEffect(loginKey) {
        // Skip the reload when this key already loaded a non-empty feed, so coming back to the
        // screen keeps the current position.
        if (ShortsStore.recommendKey == loginKey && feed.movies.isNotEmpty()) return@LaunchedEffect
        ShortsStore.recommendKey = loginKey
        // The index goes back to the first movie only after the new list has been requested.
        feed.load("catalog/lists", mapOf("type" to "2")); ShortsStore.recommendIndex = 0
    }
    val rows = feed.movies; val idx = ShortsStore.recommendIndex
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (idx in rows.indices) {
            // These lambdas are remembered once, so they read ShortsStore.recommendIndex when
            // called rather than the captured idx.
            val canSwipe = remember(feed) { { dir: Boolean -> if (dir) ShortsStore.recommendIndex < feed.movies.size - 1 else ShortsStore.recommendIndex > 0 } }
            // Swiping forward needs a login: it opens the login screen and cancels the move.
            // Swiping back is always allowed.
            val beforeAdvance = remember { { dir: Boolean -> if (dir && !Account.isLoggedIn()) { Nav.openLogin(); false } else true } }
            val onAdvance = remember { { dir: Boolean -> ShortsStore.recommendIndex += if (dir) 1 else -1 } }
            VerticalSwipeStack(mediaOn, canSwipe = canSwipe, beforeAdvance = beforeAdvance, onAdvance = onAdvance, peek = { fwd ->
                feed.movies.getOrNull(ShortsStore.recommendIndex + (if (fwd) 1 else -1))?.let { Poster(it.image, Modifier.fillMaxSize()) }
            }) {
                val m = rows[idx]
                // Keying by id gives each movie fresh page state.
                key(m.id) {
                    val onOpen = remember(m) { { openShortDrama(m) } }
                    ShortDramaPage(m, mediaOn, episodeNav = true, autoPlayNext = false, isActive = true, onOpen = onOpen)
                }
            }
            // Fetch the next page near the end: with 20 rows, reaching index 18 calls more().
            LaunchedEffect(idx, rows.size) { if (idx >= rows.size - 2 && feed.hasMore && !feed.loading) feed.more() }
        } else {
            // No movie to show: a loader while loading, otherwise the error and a retry button.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                if (feed.loading) CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 2.5.dp)
                else {
                    Text(feed.error ?: tr("ھازىرچە مەزمۇن يوق"), color = Color.White)
                    TextButton(onClick = { scope.launch { feed.load("catalog/lists", mapOf("type" to "2")) } }) { Text(tr("قايتا سىناش")) }
                }
            }
        }
    } // root Box
}
