/*
 * Suspend action that loads catalog/lists into the feed, with params built from the lang state on
 * each call.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.MovieFeed

internal class FreeMovieLoad(
    private val feed: MovieFeed,
    private val lang: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        feed.load("catalog/lists", freeMovieListScreenParams(lang))
    }
}
