package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.Prefs

import java.util.HashMap

import kotlin.collections.ArrayDeque

import org.json.JSONArray
import org.json.JSONObject

/** My List + watch history, kept as observable state and persisted in [Prefs]. */
object LocalLibrary {
    private const val FAVORITES = "miniapp.favorites"
    private const val HISTORY = "miniapp.history"
    private const val LIMIT = 100

    /**
     * Loaded once when the object is first used. Any read or parse failure starts with an empty
     * list.
     */
    var favorites by mutableStateOf(read(FAVORITES))
        private set
    var history by mutableStateOf(read(HISTORY))
        private set

    fun contains(movie: Movie) = favorites.any { it.id == movie.id }

    /** Removes the movie if it is a favorite, otherwise puts it at the front. */
    fun toggleFavorite(movie: Movie) {
        // Matching is by id only, so another instance with the same id still counts as the same
        // favorite.
        favorites = if (contains(movie)) favorites.filterNot { it.id == movie.id }
        else listOf(movie) + favorites
        write(FAVORITES, favorites)
    }

    /** Moves the movie to the top of the history, keeping at most [LIMIT] entries. */
    fun visit(movie: Movie) {
        // Entries with an empty id are never recorded, since they could not be deduplicated by id.
        if (movie.id.isEmpty()) return
        // Example: visiting B with history [A, B, C] gives [B, A, C]. At 100 entries, the oldest
        // one is dropped.
        history = (listOf(movie) + history.filterNot { it.id == movie.id }).take(LIMIT)
        write(HISTORY, history)
    }

    fun clearHistory() {
        history = emptyList()
        write(HISTORY, history)
    }

    private fun read(key: String): List<Movie> = try {
        JsonValue.movies(JsonValue.parse(Prefs.string(key).orEmpty()))
    } catch (e: Exception) {
        emptyList()
    }

    /** Stores each movie's raw fields, filling in id/title/image when missing. */
    private fun write(key: String, movies: List<Movie>) {
        val array = JSONArray()
        movies.forEach { movie ->
            val map = HashMap<String, Any?>(movie.raw)
            if (map["id"] == null) map["id"] = movie.id
            if (map["title"] == null) map["title"] = movie.title
            if (map["image"] == null) map["image"] = movie.image
            // The current resume episode overrides any stored value.
            movie.resumeEpisodeId?.let { map["resume_episode_id"] = it }
            array.put(JSONObject(map))
        }
        Prefs.put(key, array.toString())
    }

}

/** Merges the cloud history with local entries the cloud doesn't have yet.
 *  Both lists are newest-first. Pending local items are placed before the first
 *  cloud item that is older than them in the local list; when no cloud item is
 *  known locally, all pending items lead. Duplicate ids are dropped. */
fun mergedHistory(cloud: List<Movie>, local: List<Movie>): List<Movie> {
    val cloudIds = cloud.mapTo(HashSet()) { it.id }
    val localPos = HashMap<String, Int>()
    // With duplicate ids, the first (newest) position wins.
    local.forEachIndexed { i, m -> localPos.putIfAbsent(m.id, i) }
    val pending = ArrayDeque(local.filter { it.id !in cloudIds }) // local-only items, newest first
    val result = ArrayList<Movie>()
    val seen = HashSet<String>()
    fun emit(m: Movie) { if (seen.add(m.id)) result.add(m) }
    // No cloud item appears locally: nothing to anchor against, so all pending items go first.
    if (cloud.none { it.id in localPos }) {
        pending.forEach(::emit); pending.clear()
    }
    // Example: local [X, A, Y, B] and cloud [A, B] give pending [X, Y]. The result is [X, A, Y,
    // B].
    for (m in cloud) {
        val anchorPos = localPos[m.id] // local position of this cloud item, if known
            ?: run { emit(m); continue } // cloud-only item: no anchor, pending items stay queued
        while (pending.isNotEmpty()) {
            val pendingPos = localPos[pending.first().id] ?: Int.MAX_VALUE
            if (pendingPos >= anchorPos) break // not newer than this anchor: wait for a later one
            emit(pending.removeFirst())
        }
        emit(m)
    }
    pending.forEach(::emit) // whatever is left goes after the cloud items
    return result
}
