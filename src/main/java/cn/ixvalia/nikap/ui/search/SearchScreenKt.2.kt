package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.CoroutineScope

// 搜索页网格内容：历史记录行、榜单分段与排行、空状态占位
private fun LazyGridScope.searchGridContent(
    colors: CinemaColors,
    focusManager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    pending: MutableState<Boolean>,
    history: MutableState<List<String>>,
    suggest: MutableState<Boolean>,
    rankTabs: List<String>,
    selectedIndex: MutableIntState,
    hotItems: List<HotItem>,
    movieMap: SnapshotStateMap<String, String>,
    posterMap: SnapshotStateMap<String, String>,
    ratingMap: SnapshotStateMap<String, String>,
    genreMap: SnapshotStateMap<String, String>,
    focusedHot: MutableState<Boolean>,
) {
    // 历史记录：非空时显示；标题行右侧一键清空（trash）
    if (historyOf(history).isNotEmpty()) {
        // A span of 3 makes the history block fill a whole grid row instead of one cell.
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
                    // The weighted spacer pushes the clear button to the row's right edge.
                    Spacer(Modifier.weight(1f))
                    // 清空按钮：32dp 命中区，清空 SearchHistory 并重置列表
                    val clearAll = remember { {
                        // The stored history is cleared first and the state list second, so the
                        // history block disappears on the next recomposition.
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
                    // At most 12 tags are shown, for example the first 12 of 20 entries. A shorter
                    // list is shown in full.
                    historyOf(history).take(12).forEach { h ->
                        Text(
                            h,
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(colors.ink.copy(alpha = 0.08f))
                                .tap(remember(focusManager, scope, h) { { tagClicked(h, focusManager, scope, query, pending, history, suggest) } })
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

    // Items and footer are only emitted alongside the tabs. An empty hotItems with tabs still
    // shows the tab row and footer.
    if (rankTabs.isNotEmpty()) {
        // 榜单：分段行 + 排行列表 + 尾部
        item(key = "rank-tabs", span = { GridItemSpan(3) }) { rankTabsItem(colors, history, rankTabs, selectedIndex, this) }
        // Grid keys must be unique, so two hot items sharing a movie id cannot be shown together.
        // The "r-" prefix keeps these keys apart from the fixed "history", "rank-tabs" and
        // "rank-foot" keys. With no span given, each entry takes one of the three columns.
        items(hotItems.size, key = { "r-${hotItems[it].movie.id}" }) {
            HotItemContent(hotItems, it, colors)
        }

        item(key = "rank-foot", span = { GridItemSpan(3) }) {
            rankFootItem(hotItems, movieMap, scope, posterMap, selectedIndex, ratingMap, genreMap, focusedHot, colors, this)
        }
    }

    // 无历史、无榜单且首页各入口均未开启时显示占位
    if (historyOf(history).isEmpty() && rankTabs.isEmpty()) {
        // The placeholder needs an empty history, no rank tabs and all four home flags off. Any
        // single enabled flag suppresses it.
        if (listOf("home_all", "home_today", "home_actors", "home_free").none { AppConfig.show(it) }) {
            item(span = { GridItemSpan(3) }) { SearchHeroPlaceholder() }
        }
    }
}
