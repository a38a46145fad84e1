/*
 * A thin suspend wrapper that only forwards to the feed's more call.
 */
package cn.ixvalia.nikap.ui.agent

import cn.ixvalia.nikap.core.MovieFeed

internal suspend fun moreMovieFeed(feed: MovieFeed) { feed.more() }
