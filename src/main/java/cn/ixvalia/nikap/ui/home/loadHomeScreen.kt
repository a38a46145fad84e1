/*
 * Gives the home screen a single entry point that passes its Compose state holders, feeds and
 * cartoon category, in the same order, straight to loadHome.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection

/**
 * Any state updates and the return value come entirely from loadHome; this wrapper adds no logic,
 * ordering or error handling of its own.
 */
suspend fun loadHomeScreen(loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<Pair<String, String>>>,
    sections: MutableState<List<MovieSection>>,
    banners: MutableState<Map<Int, List<MovieBanner>>>,
    shortDramaFeed: MovieFeed,
    cartoonFeed: MovieFeed,
    cartoonCategory: String,
    shortGridFeed: MovieFeed ) = loadHome(loading, error, categories, sections, banners, shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed)
