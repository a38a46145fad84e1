package cn.ixvalia.nikap.ui.search

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import java.util.Locale

/** Rank-list tabs: title, filter key, filter value and the key of the tab's badge text. */
private val rankTabs: List<RankTab> = listOf(
    RankTab("كىنو", "mov_lang", "كىنو", "search_rank_kino"),
    RankTab("قىسىملىق", "mov_lang", "قىسىملىق", "search_rank_drama"),
    RankTab("كارتون", "mov_lang", "كارتۇن", "search_rank_cartoon"),
    RankTab("تىياتىر", "type", "0", "search_rank_drama"),
    RankTab("خەتلىك فىلىم", "mov_lang", "خەتلىك فىلىم", "search_rank_short")
)

private fun hotItem(m: Movie): HotItem {
    // Empty cid or yilID values are dropped, so no separator dangles; if only one is present, the
    // tag is that value alone.
    val tag = listOf(m.raw["cid"], m.raw["yilID"]).map { JsonValue.text(it) }.filter { it.isNotEmpty() }.joinToString(" · ")
    // Missing or non-numeric view counts become 0; 15300 views later show as "1.5w".
    val views = JsonValue.text(m.raw["view_count"]).toIntOrNull() ?: 0
    // Counts of ten thousand and more are shown in units of 10^4 ("w")
    val score = if (views >= 10000) "%.1fw".format(Locale.US, views / 10000.0) else views.toString()
    return HotItem(m, tag, score)
}

private fun getDefaultPrompt(): String =
    tr("كىنو نامىنى كىرگۈزۈڭ")
