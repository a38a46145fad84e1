/*
 * Builds a suspend action that loads the feed from the catalog/lists path with the given params.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed
import kotlinx.coroutines.CoroutineScope

private fun rememberCategoryFeedLoadAction(feed: MovieFeed, params: Map<String, String>): suspend CoroutineScope.() -> Unit = { feed.load("catalog/lists", params) }
