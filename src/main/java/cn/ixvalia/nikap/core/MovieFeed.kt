/*
 * Holds Compose-observable list state and fills it through MovieApi.request. A reset load stores
 * the path and parameters and fetches page 1. more() reuses them for the next page, and it does
 * nothing while a load runs or when no more pages exist. A generation counter lets a newer load
 * make an older one drop its results, error and loading flag.
 */
package cn.ixvalia.nikap.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Paged movie feed – tracks pages, loading, errors, and appending more.
class MovieFeed {
    private var lastPath = ""
    private var lastParams = emptyMap<String, String>()
    private var generation = 0

    var movies by mutableStateOf(emptyList<Movie>())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var page by mutableIntStateOf(0)
        private set

    suspend fun load(path: String, parameters: Map<String, String> = emptyMap(), reset: Boolean = true) {
        if (!reset && (loading || !hasMore)) return
        val currentGeneration = ++generation
        if (reset) {
            lastPath = path
            lastParams = parameters
        }
        loading = true
        error = null
        val nextPage = if (reset) 1 else page + 1
        try {
            val response = MovieApi.request(
                if (reset) path else lastPath,
                (if (reset) parameters else lastParams) + mapOf("page" to nextPage.toString()),
            )
            // A newer load began while this one was suspended, so its results must not overwrite
            // that load's state.
            if (currentGeneration != generation) return
            val root = JsonValue.obj(response)
            // Items are taken from "items", else from "data", else from the whole response.
            val mapped = JsonValue.movies(root["items"] ?: root["data"] ?: response)
            // On append, the shown ids seed the set, so duplicates across pages and within a page
            // are dropped.
            val seen = if (reset) hashSetOf() else movies.map { it.id }.toHashSet()
            val base = if (reset) emptyList() else movies
            movies = base + mapped.filter { seen.add(it.id) }
            page = nextPage
            // "has_more" comes from a "pagination" object if one exists, otherwise from the root;
            // if it is missing, there are no more pages.
            val pagination = JsonValue.obj(root["pagination"]).ifEmpty { root }
            hasMore = pagination["has_more"]?.let { JsonValue.bool(it) } ?: false
        } catch (failure: Exception) {
            if (currentGeneration == generation) error = failure.message ?: tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.")
        } finally {
            if (currentGeneration == generation) loading = false
        }
    }

    suspend fun more() = load(lastPath, lastParams, reset = false)
}
