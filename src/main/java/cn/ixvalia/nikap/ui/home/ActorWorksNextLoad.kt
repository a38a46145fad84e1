/*
 * Loads further actor works by calling loadActorWorks with fresh = false, using the same state
 * holders as actorWorksFirstLoad.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.Movie

/**
 * Differs from actorWorksFirstLoad only in passing fresh = false.
 */
internal suspend fun actorWorksNextLoad(
    actor: Actor,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    detail: MutableState<Actor?>,
    movies: MutableState<List<Movie>>,
    hasMore: MutableState<Boolean>,
    total: MutableIntState,
) = loadActorWorks(actor, loading, error, page, detail, movies, hasMore, total, fresh = false)
