/*
 * Keeps the shorts page's state in one process-wide object, mostly as Compose state so that
 * composables reading it recompose when it changes. The three catalog lists and their totals have
 * private setters and change only through their store functions. Banners are the only part saved
 * to disk. storeBanners writes them to Prefs as a JSON array, and the initializer reads that array
 * back the first time the object is used, so the last stored list survives a restart.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.Prefs

import org.json.JSONArray
import org.json.JSONObject

// 短剧页的运行时缓存：内存态 + Prefs 中的轮播 JSON。
object ShortsStore {
    // —— 恢复播放。——
    var resume: ShortResume? by mutableStateOf(null)

    // —— 推荐数据集。——
    val recommend = MovieFeed()
    /**
     * recommendIndex is int state, so readers recompose when it changes. recommendKey is a plain
     * var, so changing it triggers no recomposition.
     */
    var recommendIndex: Int by mutableIntStateOf(0)
    var recommendKey: String? = null

    // —— 分类：只保留一套结果。——
    val catalog = MovieFeed()
    /**
     * catalogKey is also a plain var, not observed by composition.
     */
    var catalogKey: String? = null
    // —— loadCatalog 的三组列表（标签、热门 001、热门 010）及其总数。——
    var tagMovies: List<Movie> by mutableStateOf(emptyList()); private set
    var tagTotal: Int? by mutableStateOf(null); private set
    var hot001Movies: List<Movie> by mutableStateOf(emptyList()); private set
    var hot001Total: Int? by mutableStateOf(null); private set
    var hot010Movies: List<Movie> by mutableStateOf(emptyList()); private set
    var hot010Total: Int? by mutableStateOf(null); private set
    fun storeTagMovies(list: List<Movie>) { tagMovies = list }
    fun storeTagTotal(total: Int?) { tagTotal = total }
    fun storeHot001Movies(list: List<Movie>) { hot001Movies = list }
    fun storeHot001Total(total: Int?) { hot001Total = total }
    fun storeHot010Movies(list: List<Movie>) { hot010Movies = list }
    fun storeHot010Total(total: Int?) { hot010Total = total }
    // —— 轮播：最近一次写入的值跨重启保留。——
    var banners: List<MovieBanner> by mutableStateOf(loadCachedBanners())

    private const val BANNER_KEY = "kt.shorts.banners.v1"

    /**
     * Any parse failure, such as malformed JSON or a missing "id" or "image", gives an empty list
     * rather than a partial one. A missing caption falls back to the optString default.
     */
    private fun loadCachedBanners(): List<MovieBanner> {
        return runCatching {
            // If nothing is stored, this returns from loadCachedBanners at once, because
            // runCatching is inline.
            val raw = Prefs.string(BANNER_KEY) ?: return emptyList()
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                MovieBanner(o.getString("id"), o.getString("image"), o.optString("caption"))
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Sets the in-memory state first, then overwrites the stored JSON with each banner's id, image
     * and caption in list order. An empty list is stored as "[]", which loads back as empty.
     */
    fun storeBanners(list: List<MovieBanner>) {
        banners = list
        val arr = JSONArray()
        for (b in list) {
            arr.put(JSONObject().put("id", b.id).put("image", b.image).put("caption", b.caption))
        }
        Prefs.put(BANNER_KEY, arr.toString())
    }
}
