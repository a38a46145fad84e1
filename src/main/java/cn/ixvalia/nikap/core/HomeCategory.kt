/*
 * Builds the home-screen shortcut list from a decoded JSON array: entries are sorted, filtered and
 * de-duplicated, and each kept entry is mapped to a route path, query parameters and an icon name
 * by its type or page path. Entries whose status is present but false, and entries with an
 * unrecognised page path, are dropped.
 */
package cn.ixvalia.nikap.core

data class HomeCategory(val id: String, val title: String, val path: String, val parameters: Map<String, String>, val icon: String) {
    companion object {
        fun parse(value: Any?): List<HomeCategory> {
            val seen = HashSet<String>()
            // Entries are ordered by sort_order, or by their original index when it is missing or
            // unparseable, with ties kept in input order; e.g. sort_order 2, none, 0 gives the
            // order third, second, first.
            return JsonValue.list(value)
                .withIndex()
                .sortedWith(compareBy({ JsonValue.int(it.value["sort_order"]) ?: it.index }, { it.index }))
                .mapNotNull { (_, it) ->
                    if (it["status"] != null && !JsonValue.bool(it["status"])) return@mapNotNull null
                    val title = JsonValue.text(it["title"])
                    val pagePath = JsonValue.text(it["path"])
                    val id = "$pagePath:${JsonValue.text(it["id"])}"
                    // Empty titles and repeated path:id keys are skipped, so the first entry after
                    // sorting wins.
                    if (title.isEmpty() || seen.contains(id)) return@mapNotNull null
                    seen.add(id)
                    if (JsonValue.text(it["type"]) == "category") {
                        return@mapNotNull HomeCategory(id, title, "catalog/lists", mapOf("mov_cate" to title), "ShortcutAll")
                    }
                    val (path, key, icon) = when (pagePath) {
                        "/pages/year/index" -> Triple("catalog/lists", "mov_year", "ShortcutAll")
                        "/pages/region/index" -> Triple("catalog/lists", "mov_region", "ShortcutAll")
                        "/pages/lang/index" -> Triple("catalog/lists", "mov_lang", "ShortcutFree")
                        "/pages/new/index" -> Triple("index/new", "", "ShortcutAll")
                        "/pages/update/index" -> Triple("index/update", "", "ShortcutCollection")
                        else -> return@mapNotNull null
                    }
                    HomeCategory(id, title, path, if (key.isEmpty()) emptyMap() else mapOf(key to title), icon)
                }
        }
    }
}
