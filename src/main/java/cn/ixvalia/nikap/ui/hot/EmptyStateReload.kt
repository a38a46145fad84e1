/*
 * Suspending action that calls reload on the given feed when invoked.
 */
package cn.ixvalia.nikap.ui.hot

internal class EmptyStateReload(private val feed: HotFeed) {
    suspend operator fun invoke() { feed.reload() }
}
