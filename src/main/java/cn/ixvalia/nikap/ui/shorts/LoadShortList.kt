/*
 * Loads catalog/lists into the feed with the query parameters the caller supplies.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.MovieFeed

private suspend fun MovieFeed.loadShortList(params: Map<String, String>) {
    load("catalog/lists", params)
}
