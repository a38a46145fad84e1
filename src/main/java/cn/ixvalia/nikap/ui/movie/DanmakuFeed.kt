/*
 * Fetches the first page of a movie's comments and keeps the top-level ones as bullet-comment
 * texts; it also lets the user post new ones. load() filters, dedupes and shuffles the comments
 * into texts. send() posts through Account and appends to the observable pending list only when
 * the reply carries a positive id.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import java.util.concurrent.CancellationException

/** 弹幕：拉取影片的顶层评论作为弹幕文本；发送成功后本地入队。*/
class DanmakuFeed {
    var texts: List<String> = emptyList(); private set
    val pending: SnapshotStateList<String> = mutableStateListOf()
    private var loadedFor = ""

    /** 加载影片弹幕（同一部只拉一次，失败后可重试）。*/
    suspend fun load(movieId: String) {
        if (movieId.isEmpty() || loadedFor == movieId) return
        // This is set before the request, so another call for the same movie during the fetch
        // returns early.
        loadedFor = movieId
        val raw = try {
            JsonValue.obj(Account.request("public/movies/$movieId/comments?page=1&page_size=40"))
        } catch (e: CancellationException) {
            // Cleared so a later call can load this movie again; rethrown so the coroutine still cancels.
            if (loadedFor == movieId) loadedFor = ""
            throw e
        } catch (e: Exception) {
            // Any other error is swallowed and texts stays unchanged, while clearing the marker
            // allows a retry.
            loadedFor = ""
            return
        }
        val seen = HashSet<String>()
        // Keeps items whose parent_id is empty or "0", trims them and turns newlines into spaces.
        // It drops empty or over-60-character texts and later duplicates (seen.add returns false),
        // so two identical "hi" comments yield one entry.
        texts = JsonValue.list(raw["items"])
            .filter { JsonValue.text(it["parent_id"]).let { p -> p.isEmpty() || p == "0" } }
            .mapNotNull { item ->
                JsonValue.text(item["content"]).trim().replace("\n", " ")
                    .takeIf { it.isNotEmpty() && it.length <= 60 && seen.add(it) }
            }
            .shuffled()
    }

    /** 发送弹幕；成功后仅加入 [pending]。未登录时打开登录页。*/
    suspend fun send(movieId: String, text: String) {
        if (!Account.isLoggedIn()) { Nav.openLogin(); return }
        val res = JsonValue.obj(
            Account.request("member/comments", mapOf("movie_id" to movieId, "content" to text))
        )
        // A missing or non-numeric id becomes 0 and counts as failure, so pending stays untouched
        // and the exception reaches the caller.
        if ((JsonValue.text(res["id"]).toLongOrNull() ?: 0L) <= 0L) {
            throw IllegalStateException(tr("\u0645\u06c7\u0644\u0627\u0632\u0649\u0645\u06d0\u062a\u0649\u0631 \u062a\u0648\u063a\u0631\u0627 \u062c\u0627\u06cb\u0627\u0628 \u0642\u0627\u064a\u062a\u06c7\u0631\u0645\u0649\u062f\u0649."))
        }
        pending.add(text)
    }
}
