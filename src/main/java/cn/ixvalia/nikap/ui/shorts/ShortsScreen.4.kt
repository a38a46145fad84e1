package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.ui.BrandRefreshBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun recommendFeedAction(scope: CoroutineScope, feed: MovieFeed) {
    scope.launch { recommendFeedTask(feed) }
}

@Composable
private fun Catalog() {
    val catalog = ShortsStore.catalog
    val scope = rememberCoroutineScope()
    // Pull-to-refresh flag for the catalog list.
    val refreshing = remember { mutableStateOf(false) }

    val key = Account.contentKey
    // Reload only when the content key changed or nothing is loaded yet.
    LaunchedEffect(key) {
        if (ShortsStore.catalogKey == key && catalog.movies.isNotEmpty()) return@LaunchedEffect
        // The key is saved before loading, so returning to the screen with the same key and movies
        // present skips the load. An empty catalog is still reloaded.
        ShortsStore.catalogKey = key
        loadCatalog()
    }

    // This is recomputed from the current language on each recomposition and is both provided as
    // LocalLayoutDirection and passed to catalogBody.
    val direction = if (L10n.language.isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr
    // One pull-to-refresh wrapper for the whole catalog.
    val onRefresh = { launchCatalogRefresh(scope, refreshing) }

    BrandRefreshBox(refreshing.value, onRefresh, Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            catalogBody(catalog, direction, scope)
        }
    }
}

private fun launchCatalogRefresh(scope: CoroutineScope, refreshing: MutableState<Boolean>) {
    // Catalog passes its remembered composition scope, so a running refresh is cancelled when
    // Catalog leaves composition.
    scope.launch { refreshCatalogTask(refreshing) }
}
