/*
 * Asks the feed for more items with no check of its loading flag.
 */
package cn.ixvalia.nikap.ui.hot

internal class RecommendLoadMore(private val feed: HotFeed) {
    suspend operator fun invoke() { feed.loadMore() }
}
