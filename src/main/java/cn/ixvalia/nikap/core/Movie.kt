/*
 * Models one catalog title built from a loosely typed JSON map. Movie.from reads each field
 * through JsonValue, falling back across alternate keys, takes the Chinese title only when L10n's
 * language is ZH and that title is non-empty, and keeps the whole map in raw. The title language
 * is fixed when the object is built, so a later language switch leaves existing instances
 * unchanged.
 */
package cn.ixvalia.nikap.core

import java.util.Locale

data class Movie(
    val id: String,
    val title: String,
    val image: String,
    val score: String,
    val subtitle: String,
    val isVip: Boolean,
    val type: Int?,
    val resumeEpisodeId: String? = null,
    val category: String? = null,
    val summary: String? = null,
    val episodeCount: Int? = null,
    val episodeTotal: Int? = null,
    val raw: Map<String, Any?> = emptyMap(),
) {
    val episodeBadge: String?
        get() {
            val c = episodeCount ?: return null
            if (c <= 0) return null
            val t = episodeTotal ?: 0
            // A total above the count marks a title still updating: count 5 with total 12 picks
            // the first text, count 5 with total 0 or 5 picks the second, and count 1 shows no
            // badge.
            return if (t > c) tr("{0}-قىسمغىچە يېڭىلاندى", c)
            else if (c > 1) tr("جەمئىي {0} قىسىم", c)
            else null
        }

    companion object {
        fun from(json: Map<String, Any?>): Movie {
            val ugTitle = JsonValue.text(json["title"] ?: json["mov_title"])
            val zhTitle = JsonValue.text(json["title_zh"])
            return Movie(
                id = JsonValue.text(json["id"]),
                title = if (L10n.language == AppLanguage.ZH && zhTitle.isNotEmpty()) zhTitle else ugTitle,
                image = JsonValue.text(json["image"] ?: json["poster"] ?: json["mini_img"]),
                score = formattedScore(JsonValue.text(json["score"])),
                subtitle = JsonValue.text(json["subtitle"]),
                isVip = JsonValue.bool(json["is_vip"]),
                type = JsonValue.int(json["type"]),
                resumeEpisodeId = json["resume_episode_id"] as? String,
                category = json["major_category"]?.let { JsonValue.text(it) },
                summary = json["summary"]?.let { JsonValue.text(it) },
                episodeCount = JsonValue.int(json["episode_count"]),
                episodeTotal = JsonValue.int(json["episode_total"]),
                raw = json,
            )
        }

        fun formattedScore(raw: String): String {
            val value = raw.trim().toDoubleOrNull() ?: return raw.trim()
            // Zero, NaN and infinity keep the trimmed raw text, so "0" stays "0", while " 7.86 "
            // becomes "7.9".
            if (value == 0.0 || value.isNaN() || value.isInfinite()) return raw.trim()
            return String.format(Locale.US, "%.1f", value)
        }
    }
}
