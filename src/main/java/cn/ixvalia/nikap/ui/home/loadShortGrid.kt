/*
 * Asks the short-grid feed for catalog list entries of type 2, with page_size set to 6.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadShortGrid(shortGridFeed: MovieFeed) = shortGridFeed.load(
        "catalog/lists",
        mapOf("type" to "2", "page_size" to "6"),
    )
