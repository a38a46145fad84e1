package cn.ixvalia.nikap.ui.hot

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie

// One item of the hot feed: hot_* curation fields over a flat Movie parsed
// from the same JSON object.
data class HotItem(
    val id: String,
    val movie: Movie,
    val portrait: Boolean, // aspect "9:16"
    val title: String,
    val summary: String,
    val tab: String,
    val slot: String, // "feed" when the source leaves it empty
    val collection: String,
    val collectionCount: Int,
    val cover: String,
    val playUrl: String?,
    val playMovieId: String,
    val playEpisodeId: String,
    val region: String,
    val year: String,
    val genre: String,
    val movieSummary: String,
) {
    // region / year, empty parts skipped.
    val metaLine: String get() = listOf(region, year).filter { it.isNotEmpty() }.joinToString(" / ")
    /**
     * Year, region and genre with empty parts skipped; year "2020", no region, genre "Drama" gives
     * "2020 · Drama".
     */
    val infoLine: String get() = listOf(year, region, genre).filter { it.isNotEmpty() }.joinToString(" · ")

    // The still: cover first, the movie's image as fallback.
    val still: String get() = cover.ifEmpty { movie.image }

    // Blurb: the curator's hot_summary first, the film's own summary behind it.
    val pitch: String get() = summary.ifEmpty { movieSummary }

    companion object {
        /**
         * Every field falls back when absent. A missing hot_id becomes "movie-" plus the movie id.
         * A non-numeric collection_count becomes 0.
         */
        fun from(json: Map<String, Any?>): HotItem {
            // The flat Movie is read from the same map as the hot_* fields.
            val m = Movie.from(json)
            val hotId = JsonValue.text(json["hot_id"])
            val slot = JsonValue.text(json["slot"])
            // Trimmed before the emptiness check, so a whitespace-only play_url gives a null
            // playUrl.
            val playUrl = JsonValue.text(json["play_url"]).trim()
            // An empty or "0" play_movie_id falls back to the movie's own id.
            val playMovieId = JsonValue.text(json["play_movie_id"])
            // A "0" play_episode_id becomes "", the same as a missing one.
            val playEpisodeId = JsonValue.text(json["play_episode_id"])
            return HotItem(
                id = hotId.ifEmpty { "movie-${m.id}" },
                movie = m,
                portrait = JsonValue.text(json["aspect"]) == "9:16",
                title = JsonValue.text(json["hot_title"]).trim(),
                summary = JsonValue.text(json["hot_summary"]).trim(),
                tab = JsonValue.text(json["tab"]),
                slot = slot.ifEmpty { "feed" },
                collection = JsonValue.text(json["collection"]).trim(),
                collectionCount = JsonValue.text(json["collection_count"]).toIntOrNull() ?: 0,
                cover = JsonValue.text(json["cover"]),
                playUrl = playUrl.ifEmpty { null }?.let { JsonValue.url(it) },
                // "0" is treated as no id.
                playMovieId = playMovieId.ifEmpty { null }?.takeIf { it != "0" } ?: m.id,
                playEpisodeId = playEpisodeId.takeIf { it != "0" } ?: "",
                region = JsonValue.text(json["rayonid"]),
                year = JsonValue.text(json["yilID"]),
                genre = JsonValue.text(json["cid"]),
                movieSummary = JsonValue.text(json["summary"]).trim(),
            )
        }
    }
}
