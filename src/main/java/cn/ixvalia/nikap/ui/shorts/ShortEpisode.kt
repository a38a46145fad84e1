/*
 * Maps one decoded row into an episode entry, converting each key with the JsonValue text or bool
 * helpers.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.JsonValue

data class ShortEpisode(
    val id: String,
    val number: String,
    val available: Boolean,
    val canPlay: Boolean,
    val reason: String,
    val isNew: Boolean
) {
    companion object {
        /**
         * Key episode fills number and access_reason fills reason; the rest match their field
         * names.
         */
        fun from(row: Map<String, Any?>): ShortEpisode {
            return ShortEpisode(
                JsonValue.text(row["id"]),
                JsonValue.text(row["episode"]),
                JsonValue.bool(row["available"]),
                JsonValue.bool(row["can_play"]),
                JsonValue.text(row["access_reason"]),
                JsonValue.bool(row["is_new"])
            )
        }
    }
}
