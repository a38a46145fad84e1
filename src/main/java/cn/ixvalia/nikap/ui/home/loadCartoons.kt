/*
 * Asks the cartoon feed for catalog list entries in the given mov_lang category, with page_size
 * set to 12.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadCartoons(cartoonFeed: MovieFeed, cartoonCategory: String) = cartoonFeed.load(
        "catalog/lists",
        mapOf("mov_lang" to cartoonCategory, "page_size" to "12"),
    )
