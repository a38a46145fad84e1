/*
 * Builds a deduplicated list of purchased episodes from two arrays in a response map. Paid episode
 * orders are read first and are keyed by episode id. Rows from "only" have an empty id and are
 * keyed by number, so an order and an "only" row never share a key.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.JsonValue

/** 已购单集：/orders 中已付费的 episode 与 /only 中的单集购买合并去重。 */
data class PurchasedEpisode(
    val movieId: String,
    val episodeId: String,
    val number: String,
) {
    /**
     * Example: movie 12 with episode id 7 gives 12:id-7, while an empty id with number 3 gives
     * 12:number-3.
     */
    val key: String
        get() = movieId + ":" + if (episodeId.isEmpty()) "number-$number" else "id-$episodeId"

    companion object {
        fun parse(data: Map<String, Any?>): List<PurchasedEpisode> {
            val result = mutableListOf<PurchasedEpisode>()
            val seen = HashSet<String>()
            for (order in JsonValue.list(data["orders"])) {
                if (JsonValue.text(order["kind"]) != "episode") continue
                if (JsonValue.text(order["status"]) != "paid") continue
                val episode = PurchasedEpisode(
                    JsonValue.text(order["movie_id"]),
                    JsonValue.text(order["episode_id"]),
                    JsonValue.text(order["episode"]),
                )
                // Both movie_id and episode_id must parse as positive integers. Non-numeric text
                // counts as 0 and is skipped.
                val positive = (episode.movieId.toIntOrNull() ?: 0) > 0
                if (!positive || (episode.episodeId.toIntOrNull() ?: 0) <= 0) continue
                // The first occurrence of a key wins, and output keeps input order.
                if (seen.add(episode.key)) result.add(episode)
            }
            for (row in JsonValue.list(data["only"])) {
                val status = JsonValue.text(row["status"])
                // Accepts status ok or paid. The number must be non-empty but need not be numeric.
                if (status !in setOf("ok", "paid")) continue
                val episode = PurchasedEpisode(
                    JsonValue.text(row["mov_pid"]), "", JsonValue.text(row["episode"]),
                )
                if ((episode.movieId.toIntOrNull() ?: 0) <= 0 || episode.number.isEmpty()) continue
                if (seen.add(episode.key)) result.add(episode)
            }
            return result
        }
    }
}
