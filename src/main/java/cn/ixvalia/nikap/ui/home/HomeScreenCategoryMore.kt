/*
 * Suspends until the given category feed's more() call returns.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

suspend fun homeScreenCategoryMore(categoryFeed: MovieFeed) {
    categoryFeed.more()
}
