/*
 * Suspend action that only delegates to the feed's more call.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

internal class FreeMovieMore(
    private val feed: MovieFeed,
) : suspend () -> Unit {
    override suspend fun invoke() {
        feed.more()
    }
}
