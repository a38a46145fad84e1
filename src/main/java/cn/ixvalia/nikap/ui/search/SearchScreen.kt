package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.GlassBackButton
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 在线搜索:顶部搜索框 + 按分类「排行榜」标签。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(initial: String = "") {
    val colors = Cinema.colors
    // The field state is kept as a holder so submit and search can write the keyword directly.
    val keywordState = remember { mutableStateOf(initial) }
    var keyword by keywordState
    val submittedState = remember { mutableStateOf("") }
    val submitted by submittedState
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // History is read once, when the screen is first composed.
    val historyState = remember { mutableStateOf(SearchHistory.all()) }
    val guessState = remember { mutableStateOf<List<String>>(emptyList()) }
    var guess by guessState
    // 榜单 tab:只保留 AppConfig 开启的分类下标
    val tabs = rankTabs.indices.filter { AppConfig.show(rankTabs[it].flag) }
    // When no category is enabled, this falls back to index 0, so the load below still runs for
    // index 0 while the chip row stays hidden.
    var tab by remember { mutableIntStateOf(tabs.firstOrNull() ?: 0) }
    // These four maps are keyed by tab index and are never cleared. Switching back to a tab reuses
    // its loaded items, page and flags.
    val rankItems = remember { mutableStateMapOf<Int, List<HotItem>>() }
    val rankPage = remember { mutableStateMapOf<Int, Int>() }
    val rankHasMore = remember { mutableStateMapOf<Int, Boolean>() }
    val rankFailed = remember { mutableStateMapOf<Int, Boolean>() }
    val rankLoadingState = remember { mutableStateOf(false) }
    val rankLoading by rankLoadingState
    val feedState = remember { mutableStateOf(MovieFeed()) }
    val feed by feedState

    // 进入:携带关键词则直接搜索,否则稍候再请求焦点拉起键盘。
    LaunchedEffect(Unit) {
        // The 350 ms wait gives the field time to attach before focus is requested. requestFocus
        // throws if the FocusRequester is not yet attached to a node, so runCatching makes a
        // failed attempt leave the keyboard closed instead of crashing.
        if (initial.isNotEmpty()) search(focus, scope, submittedState, keywordState, historyState, feedState, initial); else { delay(350); runCatching { focusRequester.requestFocus() } }
    }
    // 「猜你想搜」:取首页推荐片名,去空去重后打散取 4 条
    LaunchedEffect(Unit) {
        // Any request or parse failure yields an empty list, so the suggestions simply stay empty.
        // For example, titles A, "", A, B become A and B in random order, at most 4.
        val names = runCatching {
            JsonValue.movies(JsonValue.obj(MovieApi.request("index/home"))["recommend"])
        }.getOrDefault(emptyList()).map { it.title }.filter { it.isNotEmpty() }.distinct().shuffled().take(4)
        guess = names
    }

    // 切换分类 → 加载该分类榜单
    LaunchedEffect(tab) { loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.background)
                .statusBarsPadding(),
        ) {
            // Only the text field is wrapped in AppDirection. The back button and the submit text
            // are laid out under Ltr.
            Ltr {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassBackButton()
                    AppDirection {
                        Row(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(18.dp))
                                .background(colors.cardRaw)
                                .border(1.dp, colors.strong, RoundedCornerShape(18.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            BasicTextField(
                                value = keyword,
                                onValueChange = { keyword = it },
                                singleLine = true,
                                textStyle = TextStyle(color = colors.textPrimary, fontSize = IosText.subheadline),
                                cursorBrush = SolidColor(colors.accent),
                                // 输入法动作键:「搜索」提交,「完成」取消焦点(收键盘)
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                keyboardActions = KeyboardActions(onSearch = { submit(keywordState, guessState, focus, scope, submittedState, historyState, feedState) }, onDone = { focus.clearFocus() }),
                                modifier = Modifier.focusRequester(focusRequester).weight(1f),
                                decorationBox = { inner ->
                                    Box {
                                        // The hint is drawn first so the input and cursor paint
                                        // over it. It is visible only while the field is empty.
                                        if (keyword.isEmpty()) Text(tr("\u0626\u0649\u0632\u062f\u06d5\u0634…"), color = colors.textMuted, fontSize = IosText.subheadline)
                                        inner()
                                    }
                                }
                            )
                            if (keyword.isNotEmpty()) {
                                Spacer(Modifier.width(4.dp))
                                // Clearing empties the field and the suggestions but leaves
                                // submitted as it is, so shown results stay.
                                Icon(
                                    Icons.Filled.Close, tr("\u062a\u0627\u0632\u0644\u0627"), tint = colors.textMuted,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .tap { keyword = ""; guess = emptyList<String>() }
                                )
                            }
                        }
                    }
                    // 搜索钮
                    Text(
                        tr("\u0626\u0649\u0632\u062f\u06d5\u0634"),
                        color = colors.accent, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold,
                        modifier = Modifier.tap { submit(keywordState, guessState, focus, scope, submittedState, historyState, feedState) }
                    )
                }
            }
            // 未提交搜索时,搜索框下方显示快捷入口
            if (submitted.isEmpty()) {
                Shortcuts(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp))
            }
        }

        // Only a submitted query switches to results. Typing alone keeps the ranking view.
        if (submitted.isNotEmpty()) {
            // 搜索结果:自适应列宽封面网格 + 滚底自动续载
            val current = feed
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Keys must be unique within the list. LazyVerticalGrid throws on duplicate keys,
                // so pages that repeat an id would crash here.
                items(current.movies, key = { it.id }) { m ->
                    MoviePoster(
                        imageUrl = m.image, title = m.title, typeName = m.typeName, score = m.score,
                        width = 104.dp, height = 148.dp,
                        onClick = { openMovie(m) },
                    )
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // Retry repeats the submitted text, not whatever is in the field now.
                        LoadingState(current.loading, current.error, current.movies.isEmpty()) { search(focus, scope, submittedState, keywordState, historyState, feedState, submitted) }
                        // The auto-load footer is shown only while the feed reports more pages. It
                        // receives the loading flag for the current feed.
                        if (current.hasMore) AutoLoadMore(current.loading) { loadMore(scope, current) }
                    }
                }
            }
        } else {
            // 排行榜:3 列封面网格
            val rankList = rankItems[tab] ?: emptyList()
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp), horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    PhoneHeader("\u0626\u0649\u0632\u062f\u06d5\u0634\u0646\u0649 \u0627\u062c\u0631\u0627 \u0642\u0649\u0644")
                }
                // The chip row is dropped entirely when no category is enabled.
                if (tabs.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                    // 分类 chip
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        tabs.forEach { idx ->
                            val sel = tab == idx
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 4.dp).clip(RoundedCornerShape(50))
                                    .background(if (sel) colors.accent else colors.cardRaw)
                                    .border(1.dp, if (sel) Color.Transparent else colors.strong, RoundedCornerShape(50))
                                    .tap { tab = idx }
                                    .padding(horizontal = 14.dp, vertical = 7.dp)
                            ) {
                                Text(
                                    rankTabs[idx].name, fontSize = IosText.caption,
                                    color = if (sel) Color.Black else colors.textPrimary,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                }
                // With no items for this tab, the message picks the loading or the empty line,
                // always adds a second line, and adds a third only when the tab failed. Retry is
                // offered only in that failed case.
                if (rankList.isEmpty()) {
                    // 该分类无数据:加载中或空态,失败时可重试
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        EmptyView(
                            (if (rankLoading) tr("\u062a\u06d0\u062e\u0649 \u064a\u06c8\u0643\u0644\u0649\u0646\u06d0\u06cb\u0627\u062a\u0642\u0649...") else tr("\u0645\u0627\u0632\u0645\u06c7\u0646\u0647\u06d0\u062a \u064a\u0648\u0642")) + "\n" + tr("\u06cb\u0627\u0642\u062a\u0649\u0646\u0649 \u0686\u0627\u0642\u0649\u0631\u0633\u0627\u0645 \u0642\u0627\u064a\u062a\u0627 \u0631\u06d0\u062a\u0644\u06d0\u0646\u06cb\u06c8") + (if (rankFailed[tab] == true) "\n" + tr("\u0642\u0627\u064a\u062a\u0627 \u0645\u0627\u0646\u062f\u0627\u0631\u062f\u0649\u0646") else ""),
                            onRetry = if (rankFailed[tab] == true) {{ scope.launch { loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, true) } }} else null,
                        )
                    }
                } else {
                    // The same rule applies here: each id may appear only once within one tab's
                    // list.
                    itemsIndexed(rankList, key = { _, it -> it.id }) { _, hotItem ->
                        MoviePoster(
                            imageUrl = hotItem.image, title = hotItem.title, typeName = null, score = hotItem.score,
                            width = 104.dp, height = 148.dp,
                            onClick = { openMovie(hotItem) },
                        )
                    }
                }
                // The footer appears only after the first page is in and the tab says more exist.
                // A missing rankHasMore entry counts as no more. The first page always comes from
                // the LaunchedEffect(tab) load, never from this footer.
                if (rankItems[tab].orEmpty().isNotEmpty() && rankHasMore[tab] == true) item(span = { GridItemSpan(maxLineSpan) }) {
                    AutoLoadMore(rankLoading) {
                        // This coroutine runs on the screen scope, so a tab switch does not cancel
                        // it, unlike the LaunchedEffect load. It keeps the tab value captured when
                        // this footer was composed.
                        scope.launch { loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, false) }
                    }
                }
            }
        }
    }
}
