package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.ads.AdStrip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item bodies of the home list: an ad strip, a recommendation showcase, and a loading panel
// whose retry action launches a refresh of the home feeds.
private fun LazyListScope.homeScreenAdItem(adSlot: String, modifier: Modifier) {
    item {
        AdStrip(
            slot = adSlot,
            modifier = modifier
                .padding(horizontal = 12.dp),
        )
    }
}

private fun LazyListScope.homeScreenShowcaseItem(list: List<MovieSection>, modifier: Modifier) {
    item { HomeRecommendShowcase(sections = list, modifier = modifier.padding(horizontal = 12.dp)) }
}

private fun LazyListScope.homeScreenLoadingItem(scope: CoroutineScope, modifier: Modifier, feedA: MovieFeed, feedB: MovieFeed, query: String, feedC: MovieFeed, state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<List<MovieSection>>, state3: MutableState<Int>, state4: MutableState<Int>) {
    item {
        val isLoading = homeScreenIsLoading(state)
        val message = homeScreenMessage(state1)
        val isEmpty = homeScreenSections(state2).isEmpty()
        // The retry lambda is rebuilt only when the scope, a feed or the query changes. The state
        // holders are not keys, so a new holder passed with unchanged keys keeps the old one in
        // the callback.
        val onRetry: () -> Unit = remember(scope, feedA, feedB, query, feedC) { { homeScreenRetry(scope, state, state1, state3, state2, state4, feedA, feedB, query, feedC) } }
        LoadingState(
            loading = isLoading,
            error = message,
            empty = isEmpty,
            modifier = modifier,
            onRetry = onRetry,
        )
    }
}

/**
 * The Int holder comes third and the section list fourth, the reverse of the caller's naming. Keep
 * both in step with this signature.
 */
private fun homeScreenRetry(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<Int>, state3: MutableState<List<MovieSection>>, state4: MutableState<Int>, feedA: MovieFeed, feedB: MovieFeed, query: String, feedC: MovieFeed) {
    // Each retry starts a separate refresh, and nothing here cancels one still running.
    scope.launch {
        refreshHome(
            showLoading = state,
            loadError = state1,
            sections = state2,
            ready = state3,
            trailingLimit = state4,
            decisionFeed = feedA,
            currentFeed = feedB,
            searchQuery = query,
            originFeed = feedC,
        )
    }
}
