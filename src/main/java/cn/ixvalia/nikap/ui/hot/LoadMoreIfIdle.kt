/*
 * Requests more items from the feed only while its loading flag is false.
 */
package cn.ixvalia.nikap.ui.hot

internal class LoadMoreIfIdle(private val feed: HotFeed) {
    suspend operator fun invoke() { if (!feed.loading) feed.loadMore() }
}
