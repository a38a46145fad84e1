/*
 * Requests the next page of the feed through MovieFeed.more.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.MovieFeed

internal suspend fun MovieFeed.loadMoreShorts() {
    more()
}
