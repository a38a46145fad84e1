/*
 * Turns the home page's grouped collections into MovieCollection values: loadHome asks
 * index/groups for page 1 with ten home groups, passes the response's items to parse, and any
 * thrown error yields an empty list.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieApi

/** 首页影视合集，由分组接口 index/groups 提供。 */
data class MovieCollection(
    val id: String,
    val title: String,
    val image: String,
    val genre: String,
    val movies: List<Movie>,
    val tags: List<String>,
) {
    companion object {
        fun parse(v: Any?) = JsonValue.list(v).mapNotNull { m ->
            val movies = JsonValue.movies(m["movies"])
            val id = JsonValue.text(m["id"]) // 没有 ID 或没有影片的合集会被跳过。
            // Tags are trimmed and blank ones dropped, so [" a ", ""] becomes ["a"]; a missing or
            // non-list tags value gives an empty list.
            if (id.isEmpty() || movies.isEmpty()) null else MovieCollection(id, JsonValue.text(m["title"]), JsonValue.text(m["image"]), JsonValue.text(m["genre"]), movies,
                (m["tags"] as? List<*>)?.map { JsonValue.text(it).trim() }?.filter { it.isNotEmpty() }.orEmpty())
        }
        suspend fun loadHome() = try { parse(JsonValue.obj(MovieApi.request("index/groups", mapOf("page" to "1", "page_size" to "10", "home" to "1")))["items"]) }
        catch (_: Throwable) { emptyList() } // 加载失败时返回空列表。
    }
}
