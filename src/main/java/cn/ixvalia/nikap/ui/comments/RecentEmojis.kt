/*
 * Keeps a most-recent-first list of up to 16 emojis as JSON in Prefs.
 */
package cn.ixvalia.nikap.ui.comments

import cn.ixvalia.nikap.core.Prefs

import org.json.JSONArray

/** 最近使用的表情（持久化到 Prefs）。 */
object RecentEmojis {
  private const val KEY = "comment.recentEmojis"
  fun getAll(): List<String> = try {
    val arr = JSONArray(Prefs.string(KEY) ?: "[]")
    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
  } catch (e: Exception) {
    emptyList()
  }
  fun add(emoji: String) {
    // Re-adding an emoji moves it to the front without a duplicate, so with 16 stored, a new emoji
    // drops the oldest.
    val list = (listOf(emoji) + getAll().filter { it != emoji }).take(16)
    Prefs.put(KEY, JSONArray(list).toString())
  }
}
