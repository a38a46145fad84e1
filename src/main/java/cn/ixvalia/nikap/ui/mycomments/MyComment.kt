/*
 * Builds a MyComment from one loosely typed row map by reading each field as text or an int
 * through JsonValue. It picks the displayed movie title from the current language and supplies
 * defaults when numbers are missing or malformed.
 */
package cn.ixvalia.nikap.ui.mycomments

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.L10n

internal data class MyComment(
    val id: String,
    val movieId: String,
    val movieTitle: String,
    val poster: String,
    val content: String,
    val image: String,
    val adminReply: String,
    val pending: Boolean,
    val createdAt: Long,
    val replyCount: Int,
    val likeCount: Int,
    val parentName: String,
    val rootId: String,
) {
    companion object {
        fun from(row: Map<String, Any?>): MyComment {
            val id = JsonValue.text(row["id"])
            val titleEn = JsonValue.text(row["movie_title"])
            val titleZh = JsonValue.text(row["movie_zh_title"])
            // When the language is "zh", the Chinese title is used if it is non-empty. Otherwise
            // the English title is used, falling back to the Chinese title when the English one is
            // empty. For example, language "en", an empty movie_title and a movie_zh_title of "X"
            // give "X".
            val title = if (L10n.language.code == "zh" && titleZh.isNotEmpty()) titleZh else titleEn.ifEmpty { titleZh }
            return MyComment(
                id = id,
                movieId = JsonValue.text(row["movie_id"]),
                movieTitle = title,
                poster = JsonValue.text(row["movie_poster"]),
                content = JsonValue.text(row["content"]),
                image = JsonValue.text(row["image"]),
                adminReply = JsonValue.text(row["reply"]),
                pending = JsonValue.text(row["status"]) != "1",
                createdAt = JsonValue.text(row["created_at"]).toLongOrNull() ?: 0L,
                replyCount = maxOf(0, JsonValue.int(row["reply_count"]) ?: 0),
                likeCount = maxOf(0, JsonValue.int(row["like_count"]) ?: 0),
                parentName = JsonValue.text(row["parent_nickname"]),
                rootId = JsonValue.text(row["root_id"]).ifEmpty { "0" }.let { rootId -> if (rootId == "0") id else rootId },
            )
        }
    }
}
