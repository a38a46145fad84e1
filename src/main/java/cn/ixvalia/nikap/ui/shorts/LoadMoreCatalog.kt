/*
 * Requests the feed's next page by delegating to MovieFeed.more.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.MovieFeed

private suspend fun MovieFeed.loadMoreCatalog() {
    more()
}
