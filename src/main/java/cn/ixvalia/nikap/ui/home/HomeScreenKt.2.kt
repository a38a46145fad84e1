package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed

internal fun feedFor(feeds: MutableMap<String, MovieFeed>, key: String): MovieFeed {
    return feeds.getOrPut(key) { MovieFeed() }
}

internal suspend fun loadActors(actors: MutableState<List<Actor>>) {
    val result = runCatching {
        Actor.parse(JsonValue.obj(Account.request("public/artists?page=1&page_size=30&q=&region=&sex=&home=1")).get("items"))
    }
    // On any failure the old list is kept.
    actors.value = result.getOrElse { actors.value }
}

internal suspend fun loadTabs(
    visibleTabs: List<HomeTab>,
    genres: MutableState<List<String>>,
    tabs: MutableState<List<HomeTab>>,
    tabIndex: MutableIntState
) {
    val map = JsonValue.obj(runCatching { MovieApi.request("catalog/categories") }.getOrNull())
    // A failed or empty response leaves genres and tabs as they were.
    if (map.isEmpty()) return
    val seenGenres = HashSet<String>()
    val genreItems: Iterable<Map<String, Any?>> = JsonValue.list(map.get("genres"))
    val genreNames = ArrayList<String>()
    for (genreItem in genreItems) {
        val name = JsonValue.text(genreItem["cate_name"] ?: genreItem.get("title"))
        if (!name.isBlank() && seenGenres.add(name)) {
            genreNames.add(name)
        }
    }
    genres.value = genreNames
    val seenLangs = HashSet<String>()
    val langItems: Iterable<Map<String, Any?>> = JsonValue.list(map.get("langs"))
    val langTabs = ArrayList<HomeTab>()
    for (langItem in langItems) {
        val str = JsonValue.text(langItem["cate_name"] ?: langItem.get("title"))
        val trimmed = str.trim()
        // Duplicates are checked on the untrimmed name, while the label shown is trimmed.
        if (trimmed.isNotEmpty() && HomeTab.isHomeTabLang(trimmed) && seenLangs.add(str)) {
            langTabs.add(HomeTab(trimmed, str))
        }
    }
    val withRecommend = listOf(HomeTab.recommend) + langTabs
    // An unchanged list returns early, so the selection and cache are never reset needlessly.
    if (withRecommend == tabs.value) return
    // keep the previously selected tab selected after the reload
    val tabValue = visibleTabs.getOrNull(tabIndex.intValue)?.value ?: ""
    tabs.value = withRecommend
    HomeTab.setCached(withRecommend)
    // The index is taken within the tabs that AppConfig.show keeps visible, not within the full
    // list; if the old tab has gone, -1 becomes 0, the first visible tab.
    tabIndex.intValue = withRecommend.filter { AppConfig.show(it.regionKey) }
            .indexOfFirst { it.value == tabValue }
        .coerceAtLeast(0)
}
