/*
 * When page is 0, loads the catalog with twelve items per page; otherwise fetches the next page.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadFeedPageFirst(allFeed: MovieFeed) {
    if (allFeed.page == 0) allFeed.load("catalog/lists", mapOf("page_size" to "12")) else allFeed.more()
}
