/*
 * Builds the search screen's lazy grid content: a history row with a clear-all button and tappable
 * keyword chips, a row of rank tabs picked by tabIds, the ranked cells, and a trailing footer that
 * retries, spins or pages. The caller owns every state holder. The per-tab SnapshotStateMaps are
 * keyed by tab index, and the footer reads selectedTab to find the entries that apply. hotItem
 * turns a Movie into a HotItem with a tag and a heat string, and rankCellBrush fades a cell's
 * accent tint by grid row. The small setters at the end write new values into the same holders.
 */
package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.PagingSpinner
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import java.util.Locale
import kotlin.collections.listOf
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Rank-list tabs: title, filter key, filter value and the key of the tab's badge text. */
internal val rankTabs: List<RankTab> = listOf(
    RankTab("كىنو", "mov_lang", "كىنو", "search_rank_kino"),
    RankTab("قىسىملىق", "mov_lang", "قىسىملىق", "search_rank_drama"),
    RankTab("كارتون", "mov_lang", "كارتۇن", "search_rank_cartoon"),
    RankTab("تىياتىر", "type", "0", "search_rank_drama"),
    RankTab("خەتلىك فىلىم", "mov_lang", "خەتلىك فىلىم", "search_rank_short")
)

/**
 * Builds the display row for a ranked movie from raw JSON fields; the movie itself is kept so the
 * cell can still reach it.
 */
internal fun hotItem(m: Movie): HotItem {
    // Only non-empty texts of cid and yilID are kept and joined with " · ", so one missing field
    // gives a single value and two give an empty tag.
    val tag = listOf(m.raw["cid"], m.raw["yilID"]).map { JsonValue.text(it) }.filter { it.isNotEmpty() }.joinToString(" · ")
    // A missing or non-numeric view_count falls back to 0. For example, 123456 becomes 12.3456 and
    // is formatted as "12.3w", with a dot because of Locale.US, while 9999 stays "9999".
    val views = JsonValue.text(m.raw["view_count"]).toIntOrNull() ?: 0
    // Counts of ten thousand and more are shown in units of 10^4 ("w")
    val heat = if (views >= 10000) "%.1fw".format(Locale.US, views / 10000.0) else views.toString()
    return HotItem(m, tag, heat)
}

/**
 * Passes the fixed prompt text through tr, so it follows the current translation.
 */
internal fun getDefaultPrompt(): String =
    tr("كىنو نامىنى كىرگۈزۈڭ")

// 搜索页网格内容：历史记录行、榜单分段与排行、空状态占位
internal fun LazyGridScope.searchGridContent(
    colors: CinemaColors,
    focusManager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    submitted: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
    tabIds: List<Int>,
    selectedTab: MutableIntState,
    hotItems: List<HotItem>,
    rankFailed: SnapshotStateMap<Int, Boolean>,
    rankHasMore: SnapshotStateMap<Int, Boolean>,
    rankItems: SnapshotStateMap<Int, List<HotItem>>,
    rankPage: SnapshotStateMap<Int, Int>,
    rankLoading: MutableState<Boolean>,
) {
    // 历史记录：非空时显示；标题行右侧一键清空（trash）
    if (historyItems(history).isNotEmpty()) {
        // The span of three columns makes the history block fill a whole row of the grid.
        item(key = "history", span = { GridItemSpan(3) }) {
            Column(
                // 标题行 + 标签行，上 8dp、下 26dp
                modifier = Modifier.padding(top = 8.dp, bottom = 26.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tr("ئىزدەش تارىخى"), color = colors.foreground, fontSize = IosText.body, fontWeight = FontWeight.Bold)
                    // The weighted spacer pushes the trash button to the far end of the title row.
                    Spacer(Modifier.weight(1f))
                    // 清空按钮：32dp 命中区，清空 SearchHistory 并重置列表
                    val clearAll = remember { {
                        // remember without keys builds this lambda once; it clears the stored
                        // SearchHistory first and then empties the state list that this grid
                        // reads, so both copies agree.
                        SearchHistory.clear()
                        setHistory(history, emptyList())
                    } }
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .tap(clearAll),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            NikapIcons.trash, null, Modifier.size(22.dp),
                            tint = systemSecondary)
                    }
                }
                // 最多 12 个历史标签，横向可滚动；点按即搜
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most the first 12 keywords become chips. Each click lambda is remembered
                    // against the focus manager, scope and keyword, so a chip that now shows a
                    // different keyword does not keep searching the old one.
                    historyItems(history).take(12).forEach { h ->
                        Text(
                            h,
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.ink.copy(alpha = 0.08f))
                                .tap(remember(focusManager, scope, h) { { search(focusManager, scope, submitted, query, history, feed, h) } })
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            color = colors.foreground,
                            fontSize = IosText.subheadline,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }

    // The tab row, the ranked cells and the footer are emitted only when at least one tab id is
    // given.
    if (tabIds.isNotEmpty()) {
        // 榜单：分段行 + 排行列表 + 尾部
        item(key = "rank-tabs", span = { GridItemSpan(3) }) { SearchTabs(colors, history, tabIds, selectedTab) }
        // Lazy grid keys must be unique, so hotItems must not hold two movies with the same id.
        // The "r-" prefix keeps these keys apart from "history", "rank-tabs" and "rank-foot".
        items(hotItems.size, key = { "r-${hotItems[it].movie.id}" }) {
            // SearchItemContent returns a function of the item scope and index, and it is called
            // at once with this scope and the cell index.
            SearchItemContent(hotItems, hotItems, colors)(this, it)
        }

        // The footer spans the full row and takes the same hotItems, so its empty checks match the
        // cells above it.
        item(key = "rank-foot", span = { GridItemSpan(3) }) {
            RankFooter(hotItems, rankFailed, scope, rankHasMore, selectedTab, rankItems, rankPage, rankLoading, colors)
        }
    }

    // 无历史、无榜单且首页各入口均未开启时显示占位
    if (historyItems(history).isEmpty() && tabIds.isEmpty()) {
        // The placeholder appears only when there is no history, no tab, and none of these four
        // home entries is enabled in AppConfig.
        if (listOf("home_all", "home_today", "home_actors", "home_free").none { AppConfig.show(it) }) {
            item(span = { GridItemSpan(3) }, content = searchPromptItem)
        }
    }
}

// Runs a search for the given keyword with the screen's state holders.
private fun submitSearch(
    manager: FocusManager,
    scope: CoroutineScope,
    submitted: MutableState<String>,
    keyword: MutableState<String>,
    recentSearches: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
    value: String,
) {
    // The parameters are forwarded in order: keyword fills search's query slot, recentSearches its
    // history slot, and value is the text searched.
    search(manager, scope, submitted, keyword, recentSearches, feed, value)
}

// Horizontally scrolling row of rank tabs shown as a grid item.
@Composable
private fun LazyGridItemScope.SearchTabs(
    colors: CinemaColors,
    recentSearches: MutableState<List<String>>,
    tabIds: List<Int>,
    selectedTab: MutableIntState,
) {
    // When there is no history row above, 8dp of top padding is added here, matching the top
    // padding of the history block.
    val emptyHistory = recentSearches.value.isEmpty()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (emptyHistory) 8.dp else 0.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(Brush.verticalGradient(listOf(colors.accent.copy(alpha = 0.18f), colors.accent.copy(alpha = 0.1f))))
            .padding(top = 18.dp, bottom = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .widthIn(min = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab id is an index into rankTabs, so an id outside 0 until rankTabs.size throws
            // IndexOutOfBoundsException.
            tabIds.forEach { tabId ->
                val tab = rankTabs[tabId]
                val active = tabId == selectedTab.intValue
                // Setting selectedTab switches the tab that the footer reads from the per-tab
                // maps; the lambda is remembered per tab id.
                val onClick: () -> Unit = remember(tabId) { { selectedTab.intValue = tabId } }
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) Brush.linearGradient(colors.actionGradient) else SolidColor(colors.ink.copy(alpha = 0.07f)),
                        )
                        .tap(onClick)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The active tab gets black bold text over the action gradient; the others get
                    // secondary text over a faint ink fill.
                    Text(tab.title, color = if (active) Color.Black else systemSecondary, fontSize = IosText.subheadline, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}

// Trailing grid item: retry, initial loading and load-more states.
@Composable
private fun LazyGridItemScope.RankFooter(
    items: List<*>,
    rankFailed: SnapshotStateMap<Int, Boolean>,
    coroutineScope: CoroutineScope,
    rankHasMore: SnapshotStateMap<Int, Boolean>,
    selectedTab: MutableIntState,
    rankItems: SnapshotStateMap<Int, List<HotItem>>,
    rankPage: SnapshotStateMap<Int, Int>,
    rankLoading: MutableState<Boolean>,
    colors: CinemaColors,
) {
    // Nothing loaded and the request failed: show a centred tap-to-retry text.
    if (items.isEmpty() && rankFailed[selectedTab.intValue] == true) {
        // The tap retries the first page; both paths update the same per-tab maps.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 120.dp)
                .tap { coroutineScope.launch { loadFirstRankPage(selectedTab, rankItems, rankHasMore, rankFailed, rankPage, rankLoading) } },
            contentAlignment = Alignment.Center,
        ) {
            // The retry text uses the link colour so that it reads as tappable.
            Text(tr("قايتا سىناش"), color = colors.link, fontSize = IosText.body)
        }
        // The early return keeps the spinner and load-more branches below from also being drawn
        // for a failed, empty tab.
        return
    }
    // Nothing loaded yet: show a centred spinner.
    if (items.isEmpty()) {
        // This branch covers an empty list that has not failed, so the first page is treated as
        // still loading.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 160.dp),
            contentAlignment = Alignment.Center,
        ) { PagingSpinner() }
        // The return stops AutoLoadMore from firing before any item exists.
        return
    }
    // Auto-load next page when this trailing item scrolls into view.
    if (rankHasMore[selectedTab.intValue] == true) {
        // AutoLoadMore receives the current rankLoading value along with the callback that asks
        // for the next page.
        AutoLoadMore(rankLoading.value) {
            // loadNextRankPage works on the selected tab's entries in the shared rank maps, in a
            // coroutine launched from the composable's scope.
            coroutineScope.launch { loadNextRankPage(selectedTab, rankItems, rankHasMore, rankFailed, rankPage, rankLoading) }
        }
    } else {
        // When the tab has no more pages, only 8dp of bottom space closes the list.
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    }
}


/**
 * The alpha falls linearly from 0.10 at row 0 to 0 at row 3, and a row's bottom equals the next
 * row's top, so stacked rows form one continuous fade. For example, index 4 is row 1, giving
 * 0.0667 to 0.0333. Index 9 is row 3, where 0 and -0.0333 are both coerced to 0.
 */
internal fun rankCellBrush(index: Int, count: Int, accent: androidx.compose.ui.graphics.Color): androidx.compose.ui.graphics.Brush {
    val row = index / 3
    val topAlpha = (0.10f * (1f - row.toFloat() / 3f)).coerceAtLeast(0f)
    val bottomAlpha = (0.10f * (1f - (row + 1).toFloat() / 3f)).coerceAtLeast(0f)
    return androidx.compose.ui.graphics.Brush.verticalGradient(
        colors = listOf(
            accent.copy(alpha = topAlpha),
            accent.copy(alpha = bottomAlpha),
        )
    )
}

// Small private helpers that write new values into Compose state holders for the search screen.

internal fun setQueryText(
    state: MutableState<String>,
    value: String
) { state.value = value }

/**
 * Holds the keyword last sent to search, which is separate from the live query text.
 */
internal fun setSubmittedText(
    state: MutableState<String>,
    value: String
) { state.value = value }

/**
 * The whole list is replaced; clearAll passes emptyList() here after clearing SearchHistory.
 */
internal fun setHistory(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

/**
 * Replaces the suggestion list in a single write, so readers never see a partly updated list.
 */
private fun setSuggestions(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

/**
 * Writes through intValue, which avoids boxing the index.
 */
private fun setSelectedIndex(
    state: MutableIntState,
    value: Int
) { state.intValue = value }

/**
 * Replaces the screen's feed, so the old results go with it.
 */
internal fun setFeed(
    state: MutableState<MovieFeed>,
    value: MovieFeed
) { state.value = value }
