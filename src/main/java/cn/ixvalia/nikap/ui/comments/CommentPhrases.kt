/*
 * Holds comment phrases as Compose state, starting from the list saved in Prefs and replaced by
 * refresh() with the server's list, which is then saved back. An empty or unreadable list becomes
 * the built-in phrases run through tr.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.runtime.mutableStateOf
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.core.tr
import org.json.JSONArray
import java.util.concurrent.CancellationException

object CommentPhrases {
    private const val KEY = "comment.phrases"
    private var loadedAt = 0L
    private val itemsState = mutableStateOf(cached())
    private val fallback: List<String>
        get() = listOf(
            tr("بەك ياخشى كىنوكەن"),
            tr("پەيزىكەن"),
            tr("قالتىس"),
            tr("ئىككىنچى قىسمىنى كۈتىمىز"),
            tr("رەھمەت"),
        )

    val items: List<String> get() = itemsState.value

    private fun cached(): List<String> = try {
        val array = JSONArray(Prefs.string(KEY) ?: "[]")
        (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
        emptyList()
    }.ifEmpty { fallback }

    suspend fun refresh() {
        // Refresh at most once every ten minutes.
        if (System.currentTimeMillis() - loadedAt < 600 * 1000L) return
        // Stamped before the request, so a failed or cancelled request also blocks retries for ten
        // minutes.
        loadedAt = System.currentTimeMillis()
        val map = try {
            JsonValue.obj(Account.request("public/comment-phrases"))
        } catch (e: Exception) {
            // Cancellation must propagate; any other failure just keeps the current items.
            if (e is CancellationException) throw e
            return
        }
        val parsed = map["items"].let { it as? List<*> }
            .orEmpty().map { JsonValue.text(it).trim() }.filter { it.isNotEmpty() }
            .ifEmpty { fallback }
        itemsState.value = parsed
        // When the server list is empty, the fallback phrases get saved too.
        Prefs.put(KEY, JSONArray(parsed).toString())
    }
}
