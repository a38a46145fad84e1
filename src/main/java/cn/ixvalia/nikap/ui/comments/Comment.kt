/*
 * Holds one comment and builds Comment lists from loosely typed JSON. parse reads each entry
 * through JsonValue and drops those whose id is not a positive integer or repeats an earlier one.
 * It takes nickname, avatar and user id from the nested user object and turns created_at into
 * relative text with dateText.
 */
package cn.ixvalia.nikap.ui.comments

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import kotlin.math.max

// 评论区的一条评论。
data class Comment(
    val id: String,
    val content: String,
    val image: String,
    val adminReply: String,  // 管理员回复
    val parentId: String,    // 二级回复父级 id
    val nickname: String,
    val avatar: String,
    val date: String,        // 相对时间
    val likeCount: Int,
    val liked: Boolean,
    val replyCount: Int,
    val userId: String,
) {
    /** 是我发的。 */
    val isMine: Boolean get() = Account.isLoggedIn() && userId.isNotEmpty() && userId == Account.memberId

    companion object {
        /** 相对时间（unix 秒）。*/
        fun dateText(seconds: Long, now: Long = System.currentTimeMillis() / 1000): String {
            // A timestamp in the future gives a negative gap, which is clamped to 0 so it falls in
            // the first bucket.
            val diff = max(0L, now - seconds)
            return when {
                diff < 60 -> tr("ھازىرلا")
                diff < 3600 -> tr("{0} مىنۇت ئىلگىرى", diff / 60)
                diff < 86400 -> tr("{0} سائەت ئىلگىرى", diff / 3600)
                diff < 86400 * 30 -> tr("{0} كۈن ئىلگىرى", diff / 86400)
                // Months and years are fixed 30- and 365-day blocks: a 40-day gap (3,456,000 s)
                // passes the day branch and yields 3,456,000 / 2,592,000 = 1.
                diff < 86400 * 365 -> tr("{0} ئاي ئىلگىرى", diff / (86400 * 30))
                else -> tr("{0} يىل ئىلگىرى", diff / (86400 * 365))
            }
        }

        /** 解析评论列表，跳过无效 id，按 id 去重。 */
        fun parse(value: Any?): List<Comment> {
            val seen = HashSet<String>()
            return JsonValue.list(value).mapNotNull { j ->
                val id = JsonValue.text(j["id"])
                // Non-numeric ids count as 0 and are skipped.
                if ((id.toLongOrNull() ?: 0L) <= 0L) return@mapNotNull null
                // add returns false for a repeat, so only the first entry with a given id is kept.
                if (!seen.add(id)) return@mapNotNull null
                val user = JsonValue.obj(j["user"])
                val nick = JsonValue.text(user["nickname"]).trim()
                // Parsed as a double so fractional seconds are accepted; a missing or unparsable
                // value becomes 0 and leaves date empty.
                val created = JsonValue.text(j["created_at"]).toDoubleOrNull() ?: 0.0
                Comment(
                    id = id,
                    content = JsonValue.text(j["content"]),
                    image = JsonValue.text(j["image"]),
                    adminReply = JsonValue.text(j["reply"]),
                    parentId = JsonValue.text(j["parent_id"]),
                    nickname = nick.ifEmpty { tr("ئابونت") },
                    avatar = JsonValue.text(user["avatar_url"]),
                    date = if (created > 0) dateText(created.toLong()) else "",
                    likeCount = max(0, JsonValue.int(j["like_count"]) ?: 0),
                    liked = JsonValue.bool(j["liked"]),
                    replyCount = max(0, JsonValue.int(j["reply_count"]) ?: 0),
                    userId = JsonValue.text(user["id"]).trim(),
                )
            }
        }
    }
}
