/*
 * Keeps a persisted map of blocked user ids to display names in Compose state, so the UI
 * recomposes when it changes. The map is read once from Prefs as a JSON object, and each block or
 * unblock replaces it and writes the whole map back. blockAuthor blocks locally first, then
 * reports the comment only for signed-in users.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Prefs
import java.util.concurrent.CancellationException
import org.json.JSONObject

object CommentBlocklist {
    private const val KEY = "gazir.blocked.users"
    /**
     * The setter is private, so only block and unblock change it, and each assigns a new map so
     * Compose sees the change.
     */
    var users by mutableStateOf(read()); private set

    private fun read(): Map<String, String> = try {
        JSONObject(Prefs.string(KEY) ?: "{}").let { json ->
            json.keys().asSequence().associateWith { json.optString(it) }
        }
    } catch (e: Exception) {
        // Unparseable stored JSON gives an empty blocklist instead of failing object
        // initialization.
        emptyMap()
    }

    private fun save() { Prefs.put(KEY, JSONObject(users).toString()) }
    /**
     * Empty ids are never reported as blocked, matching block, which ignores them.
     */
    fun isBlocked(id: String): Boolean = id.isNotEmpty() && id in users
    fun block(id: String, name: String) {
        if (id.isEmpty()) return
        users = users + (id to name)
        save()
    }

    fun unblock(id: String) {
        users = users - id
        save()
    }

    suspend fun blockAuthor(comment: Comment) {
        block(comment.userId, comment.nickname)
        if (!Account.isLoggedIn()) return
        // Report the comment when signed in; failures other than cancellation are ignored
        try {
            Account.request("member/comments/${comment.id}/report", mapOf("detail" to "用户屏蔽了该作者"))
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller's coroutine still stops it.
            throw e
        } catch (e: Exception) {
        }
    }
}
