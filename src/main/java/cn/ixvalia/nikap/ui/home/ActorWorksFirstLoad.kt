/*
 * Starts an actor's works listing from scratch by calling loadActorWorks with fresh = true.
 * Results come back only through the state holders passed in.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.Movie

/**
 * Differs from actorWorksNextLoad only in passing fresh = true.
 */
internal suspend fun actorWorksFirstLoad(
    actor: Actor,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    detail: MutableState<Actor?>,
    movies: MutableState<List<Movie>>,
    hasMore: MutableState<Boolean>,
    total: MutableIntState,
) = loadActorWorks(actor, loading, error, page, detail, movies, hasMore, total, fresh = true)
