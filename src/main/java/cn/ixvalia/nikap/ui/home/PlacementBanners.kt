/*
 * Loads home-page movie banners grouped by channel number and keeps a copy in preferences. loadAll
 * fetches the banner list, filters and de-duplicates it, saves it as a flat JSON array under KEY
 * and returns the map; cached reads that array back into the same grouping.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.Youth

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** 首页影片轮播，按频道分组。 */
object PlacementBanners {
    private const val KEY = "gazir.banners.v1"

    /** 读取上次成功加载并保存的轮播数据。 */
    fun cached(): Map<Int, List<MovieBanner>> = Prefs.string(KEY)?.let { text ->
        try {
            val saved = JSONArray(text)
            buildMap<Int, MutableList<MovieBanner>> {
                for (index in 0 until saved.length()) {
                    val item = saved.getJSONObject(index)
                    getOrPut(item.getInt("channel")) { mutableListOf() }.add(
                        MovieBanner(item.getString("id"), item.getString("image"), item.optString("caption")),
                    )
                }
            }
        } catch (_: Exception) { emptyMap() }
    } ?: emptyMap()

    /**
     * 从网络加载全部轮播，按频道分组去重后保存到本地。
     */
    suspend fun loadAll(): Map<Int, List<MovieBanner>> {
        val request = Request.Builder()
            .url("https://media.example/api/v1/public/banners")
            .header("Accept", "application/json")
            .apply { Account.accessToken?.let { header("X-Member-Token", it) } }
            .apply { if (Youth.isOn()) header("X-Youth-Mode", "1") }
            .build()
        val map = mutableMapOf<Int, MutableList<MovieBanner>>()
        // Keys are "channel:id", so a movie may appear under two channels but only once per
        // channel; a second "3:42" is skipped.
        val seen = HashSet<String>()
        Http.execute(request).let { (status, body) ->
            val root = JsonValue.obj(JsonValue.parse(body))
            // A non-2xx status or a code other than "0" throws before the save below, so the
            // earlier cache stays as it was.
            if (status !in 200..299 || JsonValue.text(root["code"]) != "0") throw ServiceFailure(status, "banners")
            for (item in JsonValue.list(root["data"])) {
                val id = JsonValue.text(item["content"])
                val image = JsonValue.text(item["image"])
                val position = JsonValue.int(item["channel"]) ?: continue
                // Only items with jump_type "1", a content that parses as a positive integer and a
                // non-empty image are kept; content "0" or "abc" is skipped.
                if (JsonValue.text(item["jump_type"]) != "1" || (id.toIntOrNull() ?: 0) <= 0 || image.isEmpty() || !seen.add("$position:$id")) continue
                map.getOrPut(position) { mutableListOf() }.add(MovieBanner(id, image, JsonValue.text(item["title"])))
            }
        }
        // Each saved entry carries its channel, which cached uses to rebuild the grouping.
        Prefs.put(
            KEY,
            JSONArray().also { saved ->
                map.forEach { (channel, banners) ->
                    banners.forEach { banner -> saved.put(JSONObject().put("channel", channel).put("id", banner.id).put("image", banner.image).put("caption", banner.caption)) }
                }
            }.toString(),
        )
        return map
    }
}
