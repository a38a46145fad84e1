/*
 * Suspends until the given movie feed's more call completes, passing along any exception it
 * throws.
 */
package cn.ixvalia.nikap.ui.search

import cn.ixvalia.nikap.core.MovieFeed

internal suspend fun loadMoreFeed(feed: MovieFeed) {
    feed.more()
}
