/*
 * Loads catalog list entries filtered by one language into whichever feed feedFor returns from the
 * shared per-language map.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun loadCategoryFeed(lang: String, categoryFeeds: MutableMap<String, MovieFeed>) {
                    feedFor(categoryFeeds, lang).load("catalog/lists", mapOf("mov_lang" to lang))
                }
