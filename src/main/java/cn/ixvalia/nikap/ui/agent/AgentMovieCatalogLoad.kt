/*
 * Starts the feed loading from catalog/lists with the given key map.
 */
package cn.ixvalia.nikap.ui.agent

import cn.ixvalia.nikap.core.MovieFeed

internal suspend fun loadMovieCatalog(feed: MovieFeed, key: Map<String, String>) { feed.load("catalog/lists", key) }
