package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the shorts catalog's refresh box: a 2-column staggered grid with
 * optional banners and genres, a loading / error state, the first movie with the
 * resume card beside it, the remaining movies and an auto-loading footer.
 * Each cell is laid out again in the caller's [direction].
 */
@Composable
fun BoxScope.catalogContent(
    feed: MovieFeed,
    direction: LayoutDirection,
    scope: CoroutineScope,
) {
    // LTR grid so item 0 and the resume slot sit at the top left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                start = 14.dp, top = 16.dp, end = 14.dp,
                bottom = 16.dp + LocalTabBarPadding.current,
            ),
            verticalItemSpacing = 10.dp,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            catalogGrid(feed, direction, scope)
        }
    }
}

/**
 * Builds the catalog grid's items. Banners, genres, the state row and the
 * load-more footer span the full line; movie cells are keyed "m-<id>".
 */
private fun LazyStaggeredGridScope.catalogGrid(
    feed: MovieFeed,
    direction: LayoutDirection,
    scope: CoroutineScope,
) {
    val banners = ShortsStore.banners
    if (banners.isNotEmpty()) {
        item(key = "banners", span = StaggeredGridItemSpan.FullLine) {
            BannerPager(banners, feed.movies)
        }
    }

    if (AppConfig.show("shorts_genres")) {
        item(key = "genres", span = StaggeredGridItemSpan.FullLine) {
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
            }
        }
    }

    // Loading / error state with retry, spanning the full row.
    if (feed.movies.isEmpty()) {
        item(key = "state", span = StaggeredGridItemSpan.FullLine) {
            // isEmpty is fixed to true because this row exists only when there are no movies.
            LoadingState(
                loading = feed.loading,
                error = feed.error,
                empty = true,
                onRetry = { scope.launch { refreshShorts() } },
            )
        }
    }
    val movies = feed.movies
    val movies0 = movies.firstOrNull()
    if (movies0 != null) {
        // Shares the "m-<id>" key scheme with the rest of the list; movie ids must be unique
        // across the feed, because lazy grids reject duplicate keys.
        item(key = "m-${movies0.id}") {
            // The grid is forced LTR, so each cell restores the caller's direction for its own
            // content.
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                WaterfallCard(movies0)
            }
        }
        // Item 1 — resume card when there is a resume entry; otherwise a 60dp spacer.
        val resume = ShortsStore.resume
        // Item 1 is always emitted when a first movie exists, so it takes the column beside item
        // 0; the 60dp spacer staggers that column when there is no resume entry.
        item(key = "resume-or-gap") {
            if (resume != null) {
                CompositionLocalProvider(LocalLayoutDirection provides direction) {
                    ResumeCard(resume)
                }
            } else {
                Spacer(Modifier.height(60.dp))
            }
        }
    }
    // Items 2..n — sequential consumption of `movies.drop(1)`.
    val rest = movies.drop(1)
    // drop(1) skips the movie already shown as item 0; on an empty feed it yields no items.
    items(rest, key = { "m-${it.id}" }) { movie ->
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            WaterfallCard(movie)
        }
    }
    // No footer while the feed is empty; the state row and its retry cover that case.
    if (feed.hasMore && movies.isNotEmpty()) {
        item(key = "more", span = StaggeredGridItemSpan.FullLine) {
            AutoLoadMore(loading = feed.loading, onLoadMore = { scope.launch { loadMoreShorts(feed) } })
        }
    }
}
