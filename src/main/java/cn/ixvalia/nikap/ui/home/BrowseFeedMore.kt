/*
 * Wraps the feed's more() call as a suspend action run in a coroutine scope.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed
import kotlinx.coroutines.CoroutineScope

internal fun rememberBrowseFeedMoreAction(feed: MovieFeed): suspend CoroutineScope.() -> Unit = { feed.more() }
