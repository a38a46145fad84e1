/*
 * Holds the observable state for one paged comment list and the user's like actions on it. load
 * fetches pages of 20 from a path and clears everything when the path or the account session
 * changes. A ticket counter drops responses that a newer load has replaced. like sends a toggle
 * and passes the result to apply, which records it with a revision number. A page request that was
 * already running when the like happened then keeps the local value instead of the older server
 * copy.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException

internal class CommentFeed {
    var rows by mutableStateOf<List<Comment>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set
    var total by mutableIntStateOf(0)
        private set
    var hasMore by mutableStateOf(false)
        private set
    /**
     * IDs of comments whose like request is still running; like refuses a second request for an ID
     * listed here.
     */
    val liking = mutableStateListOf<String>()
    var expanded by mutableStateOf(false)
    var loadedKey = ""

    /**
     * Computed again on every read, so rows from users added to the blocklist disappear without
     * reloading.
     */
    val visibleRows: List<Comment>
        get() = rows.filterNot { CommentBlocklist.isBlocked(it.userId) }
    private var page = 0
    /**
     * Raised by each load; only the load holding the latest value may publish results, errors or
     * clear loading.
     */
    private var ticket = 0
    private var dataKey = ""
    private var mutationRevision = 0
    /**
     * Maps a comment ID to (revision, liked, likeCount); load overrides a fetched row only with
     * entries newer than its captured baseline.
     */
    private val likeUpdates = HashMap<String, Triple<Int, Boolean, Int>>()

    /**
     * A change in either scope or login state counts as a different session and causes a full
     * reset.
     */
    private fun sessionKey(): String = "${Account.scope}|${Account.isLoggedIn()}"

    fun apply(updated: Comment) {
        mutationRevision += 1
        likeUpdates[updated.id] = Triple(mutationRevision, updated.liked, updated.likeCount)
        rows = rows.map { if (it.id == updated.id) updated else it }
    }

    suspend fun load(path: String, reset: Boolean = true) {
        // Next-page calls are skipped while any load runs; a reset always proceeds and replaces
        // the running one.
        if (!reset && loading) return
        val session = sessionKey()
        val nextKey = "$path|$session"
        if (nextKey != dataKey) {
            rows = emptyList(); total = 0; page = 0; hasMore = false
            likeUpdates.clear()
            liking.clear(); dataKey = nextKey
        }
        val currentTicket = ++ticket
        val baseline = mutationRevision
        // For example, after page 2 has loaded, reset=false asks for page 3 and reset=true asks
        // for page 1.
        val nextPage = if (reset) 1 else page + 1
        loading = true; error = null; actionError = null
        try {
            val response = Account.request("$path?page=$nextPage&page_size=20")
            val obj = JsonValue.obj(response)
            // A body without an items list raises a status-0 failure, which the catch below turns
            // into error.
            if (obj["items"] !is List<*>) throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
            // Drop responses superseded by a newer request or a session change.
            if (currentTicket != ticket || session != sessionKey()) return
            // Keep like changes made locally after this request started.
            val parsed = Comment.parse(obj["items"]).map { row ->
                likeUpdates[row.id]
                    ?.takeIf { it.first > baseline }
                    ?.let { row.copy(likeCount = it.third, liked = it.second) }
                    ?: row
            }
            // distinctBy keeps the first occurrence, so an existing row wins over a duplicate from
            // an overlapping page.
            val merged = if (reset) parsed else rows + parsed
            rows = merged.distinctBy(Comment::id)
            page = nextPage
            total = kotlin.math.max(0, JsonValue.int(obj["total"]) ?: 0)
            hasMore = JsonValue.bool(obj["has_more"])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (currentTicket == ticket && session == sessionKey()) {
                // Forbidden or missing content empties the list instead of leaving stale rows.
                if (cause is ServiceFailure && (cause.status == 403 || cause.status == 404)) {
                    rows = emptyList(); total = 0; hasMore = false
                }
                error = commentError(cause)
            }
        } finally {
            // A superseded load must not clear the spinner of the newer one still running.
            if (currentTicket == ticket) loading = false
        }
    }

    suspend fun like(comment: Comment): Comment? {
        if (!Account.isLoggedIn() || comment.id in liking) return null
        val scope = Account.scope
        liking.add(comment.id); actionError = null
        try {
            val result = JsonValue.obj(
                Account.request("member/comments/${comment.id}/like", mapOf("value" to if (comment.liked) 0 else 1)),
            )
            val likeCount = JsonValue.int(result["like_count"])
            if (!result.containsKey("liked") || likeCount == null) {
                throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
            }
            // If the account scope changed while waiting, the result belongs to another session
            // and is discarded.
            if (scope != Account.scope) return null
            val updated = comment.copy(likeCount = likeCount.coerceAtLeast(0), liked = JsonValue.bool(result["liked"]))
            apply(updated)
            return updated
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            if (scope == Account.scope) actionError = commentError(cause)
            return null
        } finally {
            liking.remove(comment.id)
        }
    }
}
