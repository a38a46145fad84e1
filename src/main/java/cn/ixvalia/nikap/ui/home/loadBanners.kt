/*
 * Fetches all placement banners; any thrown failure becomes a null result instead.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieBanner

suspend fun loadBanners(): Map<Int, List<MovieBanner>>? = runCatching {
        PlacementBanners.loadAll()
    }.getOrNull()
