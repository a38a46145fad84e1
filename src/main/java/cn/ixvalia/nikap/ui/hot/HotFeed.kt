/*
 * Loads the hot catalog from MovieApi in pages of 30, turns the rows into HotItem values, and
 * exposes items, loading, hasMore and error as Compose state. reload starts again at page 1 and
 * replaces the items, while loadMore appends the next page only when no load is running and more
 * pages remain. Each request takes a new generation number, and a response that is no longer the
 * latest is dropped.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException

// Paged feed behind the hot screen.
class HotFeed {
    var items by mutableStateOf<List<HotItem>>(emptyList())
        private set
    private var page = 0
    var loading by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // Key the current items were loaded for.
    var loadedKey: String? = null

    // Bumped on every request so that results of stale requests are ignored.
    private var generation = 0

    suspend fun reload() = load(reset = true)

    suspend fun loadMore() {
        if (loading || !hasMore) return
        load(reset = false)
    }

    private suspend fun load(reset: Boolean) {
        val requestGeneration = generation + 1
        generation = requestGeneration
        loading = true
        error = null
        // A reset always asks for page 1; otherwise, after page 3 the target is 4.
        val target = if (reset) 1 else page + 1
        try {
            val response = MovieApi.request(
                "catalog/hot",
                mapOf("page" to target.toString(), "page_size" to "30")
            )
            if (requestGeneration != generation) return
            val root = JsonValue.obj(response)
            // Rows come from items, else from data, else from the whole response.
            val rows = JsonValue.list(root["items"] ?: root["data"] ?: response)
            // A reset starts with an empty set, so duplicates inside the first page are still
            // dropped.
            val seen = if (reset) HashSet<String>() else items.mapTo(HashSet()) { it.id }
            // Skip rows without a movie id and items already in the feed.
            val added = rows.map(HotItem::from)
                .filter { it.movie.id.isNotEmpty() && seen.add(it.id) }
            items = if (reset) added else items + added
            HotOrientation.probe(added)
            page = target
            // has_more is read from pagination, or from the root when pagination is empty, and a
            // missing value means no more pages.
            val pagination = JsonValue.obj(root["pagination"]).ifEmpty { root }
            hasMore = pagination["has_more"]?.let { JsonValue.bool(it) } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            // Errors are shown only for the latest reset load, and a failed loadMore stays silent.
            if (requestGeneration == generation && reset) {
                error = t.message ?: tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.")
            }
        } finally {
            // Only the latest request clears loading, so an older request that finishes cannot
            // hide a newer one still running.
            if (requestGeneration == generation) loading = false
        }
    }
}
