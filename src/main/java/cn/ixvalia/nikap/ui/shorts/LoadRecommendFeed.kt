/*
 * Loads catalog/lists with type 2, then resets the shared ShortsStore.recommendIndex to 0.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.MovieFeed

internal suspend fun MovieFeed.loadRecommendFeed() {
    load("catalog/lists", mapOf("type" to "2"))
    ShortsStore.recommendIndex = 0
}
