package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** A home category tab: display title plus the category `value`. */
data class HomeTab(val title: String, val value: String) {
    /** Region theming key for the tab (keyed off [value]). */
    val regionKey: String get() = when (value.trim()) {
        "" -> "home_cat_recommend"
        "كىنو" -> "home_cat_kino"
        "قىسىملىق" -> "home_cat_series"
        "كارتۇن", "كارتون" -> "home_cat_cartoon"
        else -> "home_cat_other"
    }

    /** Banner channel for this tab's category; null for any other value. */
    val bannerChannel: Int? get() = when (value.trim()) {
        "كىنو" -> 3; "قىسىملىق" -> 0; "كارتۇن", "كارتون" -> 5; "" -> 1; else -> null
    }
    companion object {
        private const val KEY = "gazir.home.tabs.kt"
        val recommend = HomeTab("تەۋسىيە", "")
        /**
         * The last tab's title and value are spelled differently; both spellings are matched by
         * regionKey and bannerChannel.
         */
        val defaults = listOf(recommend, HomeTab("كىنو", "كىنو"), HomeTab("قىسىملىق", "قىسىملىق"), HomeTab("كارتون", "كارتۇن"))

        /** Value of the first cached tab whose trimmed title is in [titles], falling back to [fallback]. */
        fun langValue(titles: List<String>, fallback: String) =
            cached.firstOrNull { titles.any { t -> t == it.title.trim() } }?.value ?: fallback

        /** Whether [t] is one of the home-tab category values. */
        fun isHomeTabLang(t: String) = t.trim() in setOf("كىنو", "قىسىملىق", "كارتۇن", "كارتون")
        val kino get() = langValue(listOf("كىنو"), "كىنو")
        val series get() = langValue(listOf("قىسىملىق"), "قىسىملىق")

        /** Saved tabs; defaults if none, empty or unreadable. */
        var cached: List<HomeTab>
            get() {
                // Every read parses the stored JSON again, including each access through kino and
                // series.
                return try {
                    val raw = Prefs.string(KEY) ?: return defaults
                    // Any entry lacking a string "title" or "value" throws, and the catch then
                    // returns defaults for the whole list, not just that entry.
                    val list = JSONArray(raw).let { a -> (0 until a.length()).map { o -> HomeTab(a.getJSONObject(o).getString("title"), a.getJSONObject(o).getString("value")) } }
                    // A saved empty array reads back as defaults, so the tab list can never end up
                    // empty.
                    list.ifEmpty { defaults }
                } catch (e: Exception) { defaults }
            }
            set(v) { Prefs.put(KEY, JSONArray(v.map { JSONObject().put("title", it.title).put("value", it.value) }).toString()) }
    }
}
