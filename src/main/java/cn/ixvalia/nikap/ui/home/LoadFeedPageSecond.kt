/*
 * Calls load at page 0 with twelve items per page; at any other page, calls more.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadFeedPageSecond(allFeed: MovieFeed) {
    if (allFeed.page == 0) allFeed.load("catalog/lists", mapOf("page_size" to "12")) else allFeed.more()
}
