/*
 * Stores recent search terms in Prefs as a JSON array string, newest first; unreadable data reads
 * as empty.
 */
package cn.ixvalia.nikap.ui.search

import cn.ixvalia.nikap.core.Prefs
import org.json.JSONArray

/** 本地最近搜索记录（持久化，最多20条，新→旧） */
object SearchHistory {
    private const val KEY = "gazir.search.history"

    fun all(): List<String> = try {
        val arr = JSONArray(Prefs.string(KEY) ?: "[]")
        (0 until arr.length()).map { arr.getString(it) }
    } catch (e: Throwable) { emptyList() }

    fun remember(term: String) {
        val t = term.trim()
        if (t.isEmpty()) return
        // Example: [b, a] with " a " becomes [a, b]; duplicates are removed and the list is capped
        // at 20.
        Prefs.put(KEY, JSONArray(listOf(t).plus(all().filter { it != t }).take(20)).toString())
    }

    fun clear() {
        Prefs.remove(KEY)
    }
}
