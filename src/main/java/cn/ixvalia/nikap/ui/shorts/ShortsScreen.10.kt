package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.PageTopBar
import kotlinx.coroutines.launch

@Composable
fun ShortListPage(title: String, params: Map<String, String>) {
    // One feed survives recomposition, so reloads reuse its state.
    val feed = remember { MovieFeed() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val accountKey = cn.ixvalia.nikap.core.Account.contentKey
    val gridParams = params
    // Reload the list whenever the account's content key changes
    LaunchedEffect(accountKey) { feed.load("catalog/lists", gridParams) }
    Column(Modifier.fillMaxSize().background(Cinema.colors.background)) {
        PageTopBar(title)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(9.4.dp)
        ) {
            // The loading, error and retry row spans all three columns and shows only while the
            // list is empty. Retry reloads the same endpoint and params.
            if (feed.movies.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingState(feed.loading, feed.error, true) { scope.launch { feed.load("catalog/lists", gridParams) } }
            }
            // Keys must be unique, so duplicate movie ids would make the grid throw.
            items(feed.movies, key = { it.id }) { WaterfallCard(it) }
            // The load-more footer needs at least one item, so it never fires alongside the first
            // load.
            if (feed.hasMore && feed.movies.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { AutoLoadMore(feed.loading) { scope.launch { feed.loadMore() } } }
        }
    }
}
