/*
 * Asks the short-drama feed for catalog list entries with a fixed mov_lang value and page_size set
 * to 10.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadShortDramas(shortDramaFeed: MovieFeed) = shortDramaFeed.load(
        "catalog/lists",
        mapOf("mov_lang" to "خەتلىك فىلىم", "page_size" to "10"),
    )
