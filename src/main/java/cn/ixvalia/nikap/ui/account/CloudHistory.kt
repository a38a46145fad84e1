/*
 * Builds a list of movies from the account's member/history response. History entries are reduced
 * to unique movie ids paired with episode ids and capped at limit, then each movie's details are
 * fetched into a slot array, so the result keeps history order. Movies from previous serve as
 * fallbacks, and an error is thrown only when failures leave nothing to return.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

object CloudHistory {
    suspend fun load(previous: List<Movie> = emptyList(), limit: Int = Int.MAX_VALUE): List<Movie> {
        val history = JsonValue.list(Account.request("member/history"))
        val targets = history
            .mapNotNull { item ->
                val id = JsonValue.text(item["movie_id"])
                // Entries with an empty movie_id are skipped; distinctBy below keeps only the
                // first entry for each id.
                id.takeIf(String::isNotEmpty)?.let { it to JsonValue.text(item["episode_id"]) }
            }
            .distinctBy { it.first }
            .take(limit)
        val cached = previous.associateBy(Movie::id)
        var errors = 0
        val loaded = arrayOfNulls<Movie>(targets.size)
        // Details are fetched concurrently in batches of six; a failed fetch falls back to the cached movie.
        targets.chunked(6).forEachIndexed { batchIndex, batch ->
            coroutineScope {
                batch.mapIndexed { offset, (movieId, episodeId) ->
                    async {
                        // The index maps back to the position in targets; for example, offset 3 in
                        // batch 2 gives slot 15.
                        val index = batchIndex * 6 + offset
                        try {
                            loaded[index] = loadMovieDetail(movieId)
                                ?.first
                                ?.copy(resumeEpisodeId = episodeId.takeIf(String::isNotEmpty))
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so it is not counted as a fetch error.
                            throw error
                        } catch (error: ServiceFailure) {
                            // A 404 leaves the slot null, so that movie is dropped without
                            // counting as an error.
                            if (error.status != 404) {
                                errors++
                                loaded[index] = cached[movieId]
                            }
                        } catch (_: Exception) {
                            errors++
                            loaded[index] = cached[movieId]
                        }
                    }
                }.awaitAll()
            }
        }
        val movies = loaded.filterNotNull().distinctBy(Movie::id)
        // If every fetch returned 404, the result is an empty list and no exception is thrown.
        if (movies.isEmpty() && targets.isNotEmpty() && errors > 0) {
            throw ServiceFailure(0, tr("\u0645\u06c7\u0644\u0627\u0632\u0649\u0645\u06d0\u062a\u0649\u0631\u063a\u0627 \u0626\u06c7\u0644\u0649\u0646\u0627\u0644\u0645\u0649\u062f\u0649\u060c \u0642\u0627\u064a\u062a\u0627 \u0633\u0649\u0646\u0627\u06ad."))
        }
        return movies
    }
}
