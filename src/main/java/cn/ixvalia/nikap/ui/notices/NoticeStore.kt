package cn.ixvalia.nikap.ui.notices

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue

/** One notice of `member/notices`; [createdAt] in epoch seconds. */
data class NoticeItem(
    val id: String,
    val read: Boolean,
    val title: String,
    val content: String,
    val createdAt: Long,
    val linkType: String,
    val linkValue: String,
) {
    companion object {
        fun from(raw: Any?): NoticeItem {
            val m = JsonValue.obj(raw)
            return NoticeItem(
                JsonValue.text(m["id"]),
                JsonValue.bool(m["read"] ?: m["is_read"]),
                JsonValue.text(m["title"]),
                JsonValue.text(m["content"]),
                JsonValue.text(m["created_at"]).toDoubleOrNull()?.toLong() ?: 0L,
                JsonValue.text(m["link_type"]),
                JsonValue.text(m["link_value"]),
            )
        }
    }
}

/** The member's unread notice count, for the badge on the profile page and the notices page. */
object NoticeStore {
    var unread by mutableIntStateOf(0)
        private set

    fun set(count: Int) { unread = count.coerceAtLeast(0) }

    /** One notice was read here before the service confirmed it. */
    fun decrement() { set(unread - 1) }

    /** Reads the count from the first notices page; logged out there are none. */
    suspend fun refresh() {
        if (!Account.isLoggedIn()) return set(0)
        val root = JsonValue.obj(Account.request("member/notices?page=1&page_size=1"))
        set(JsonValue.int(root["unread"]) ?: 0)
    }

    /** Badge text: the count, or "99+" above 99. */
    fun badgeText(count: Int): String = if (count > 99) "99+" else count.toString()
}
