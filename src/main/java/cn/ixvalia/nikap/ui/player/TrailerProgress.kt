/*
 * Keeps each trailer's resume point as one JSON object in Prefs under a single key, mapping
 * trailer id to its source, seconds, duration and save time. position reads an entry back, and
 * save writes or drops one using the same 5-second limits at the start and end. save also trims
 * the store to 100 entries, and clear removes a single id. Every call parses and rewrites the
 * whole stored string, and nothing is cached between calls.
 */
package cn.ixvalia.nikap.ui.player

import cn.ixvalia.nikap.core.Prefs
import org.json.JSONObject

/**
 * 预告播放进度的本地持久化。
 *
 * key 为 `miniapp.trailerProgress`，按预告 id 记进度，
 * 同一条预告再播从上次停下的时间继续 ；播完或快播完则清掉。
 */
internal object TrailerProgress {
    private const val KEY = "miniapp.trailerProgress"

    /** 读入完整映射（id → 条目）。 */
    private fun all(): JSONObject =
        try { JSONObject(Prefs.string(KEY) ?: "{}") } catch (_: Exception) { JSONObject() }

    /** 取某条预告上次停下的位置（秒）。太早（< 5 秒）、快播完、或视频源已变都不返回。 */
    fun position(id: String, source: String): Double? {
        // all() returns an empty object when nothing is stored or the text fails to parse, so bad
        // storage gives null here rather than an exception.
        val entry = all().optJSONObject(id) ?: return null
        val seconds = entry.optDouble("seconds", -1.0)
        val duration = entry.optDouble("duration", -1.0)
        if (entry.optString("source") != source) return null
        // Fields that are missing default to -1 and are rejected here. For example, with duration
        // 120, seconds 116 is at or past 115 and gives null, while seconds 60 is returned.
        if (seconds < 5 || duration <= 0 || seconds >= duration - 5) return null
        return seconds
    }

    /** 记录进度；太靠头（< 5 秒）或快播完（≥ 尾端 5 秒）则改为清除。 */
    fun save(id: String, source: String, seconds: Double, duration: Double) {
        if (id.isEmpty() || source.isEmpty()) return
        if (seconds < 0 || duration <= 0) return

        val json = all()
        // This is the same window that position accepts. For a clip of 8 seconds the range from 5
        // to 3 is empty, so any save for it removes the entry.
        if (seconds < 5 || seconds >= duration - 5) {
            json.remove(id)
        } else {
            json.put(id, JSONObject()
                .put("source", source)
                .put("seconds", seconds)
                .put("duration", duration)
                .put("updatedAt", System.currentTimeMillis() / 1000.0))
            // 只留最近 100 条，防止无限膨胀
            if (json.length() > 100) {
                // Keys are sorted newest first by updatedAt, and everything after the first 100 is
                // removed.
                val keys = json.keys().asSequence().toList().sortedByDescending {
                    json.optJSONObject(it)?.optDouble("updatedAt") ?: 0.0
                }.drop(100)
                for (old in keys) json.remove(old)
            }
        }
        // The removal branch also reaches this write, so a cleared entry stays cleared.
        Prefs.put(KEY, json.toString())
    }

    /** 清除某条预告的进度。 */
    fun clear(id: String) {
        val json = all()
        json.remove(id)
        Prefs.put(KEY, json.toString())
    }
}
