/*
 * Holds a map from movie id to trailer URL, built from the home-page response, and the trailer now
 * on screen. Both are Compose state, so UI that reads them recomposes when they change. load
 * fetches the home data and passes it to update, which builds the map. open looks up the URL and
 * sets showing, and close sets it back to null.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi

/**
 * 预告视频配置映射。
 *
 * 链接来自首页数据的配置（`banner_video_status` + `banner[].url/video_url`）。
 * 按电影 id 建一份映射，点了直接播，不传 URL。
 */
object Trailers {
    /** id → 预告视频 URL。 */
    var map by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** 正在播放的预告（视频 URL、标题、电影 id）。 */
    internal var showing by mutableStateOf<Triple<String, String, String>?>(null)

    private var loaded = false
    private var loading = false

    /** 惰性拉一次映射。 */
    suspend fun load() {
        // Only update sets loaded. A failed request leaves it false, so a later call tries again,
        // while loading turns away calls made during a fetch.
        if (loaded || loading) return
        loading = true
        try {
            update(JsonValue.obj(MovieApi.request("index/home")))
        } catch (_: Exception) {
            // 拿不到就当没预告
        } finally {
            loading = false
        }
    }

    /** 从已取到的首页数据构建映射。 */
    fun update(data: Map<String, Any?>) {
        val videos = mutableMapOf<String, String>()
        // When the status flag is off, the map ends up empty but is still marked as loaded.
        if (JsonValue.bool(data["banner_video_status"])) {
            for (item in JsonValue.list(data["banner"])) {
                val id = JsonValue.text(item["url"])
                val video = JsonValue.text(item["video_url"])
                // For a repeated id the first banner wins. Items whose video_url fails
                // JsonValue.url are skipped.
                if (id.isNotEmpty() && JsonValue.url(video) != null && id !in videos) videos[id] = video
            }
        }
        map = videos
        loaded = true
    }

    /** 某部电影的预告地址。 */
    fun urlFor(movieId: String): String? = map[movieId]?.let { JsonValue.url(it) }

    /** 开预告全屏播放；返回是否真的有视频可播。 */
    fun open(movieId: String, title: String): Boolean {
        val url = urlFor(movieId) ?: return false
        // The order is URL, title, movie id, and readers of showing depend on it.
        showing = Triple(url, title, movieId)
        return true
    }

    /** 关掉预告播放。 */
    fun close() { showing = null }
}
