/*
 * Shows a search bar above one of two grids, picked by whether a query has been submitted: a paged
 * result grid backed by a MovieFeed, or a hot-search ranking grid. All state is created with
 * remember in SearchScreen and passed down as MutableState holders and snapshot maps, so search,
 * submit and loadRank write into the same holders the UI reads. Submitting trims the query,
 * records it in SearchHistory, installs a fresh MovieFeed and launches its first request. Ranking
 * data is kept per tab in maps keyed by the tab's index in rankTabs, and all tabs share one
 * loading flag, so a tab's load waits until any running load has finished.
 */
package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.GlassBackButton
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.UyghurFont
import cn.ixvalia.nikap.ui.PosterScore
import cn.ixvalia.nikap.ui.home.ActorListScreen
import cn.ixvalia.nikap.ui.home.BrowseScreen
import cn.ixvalia.nikap.ui.home.CollectionListScreen
import cn.ixvalia.nikap.ui.home.FreeMovieListScreen
import cn.ixvalia.nikap.ui.systemSecondary
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import cn.ixvalia.nikap.ui.tap
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 在线搜索:顶部搜索框 + 按分类「排行榜」标签。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(initial: String = "") {
    val colors = Cinema.colors
    // Seeded from initial only on first composition; the lambda form of remember ignores later
    // changes to initial.
    val keywordState = remember { mutableStateOf(initial) }
    var keyword by keywordState
    // Empty means the ranking grid and shortcuts are shown; any non-empty value switches the body
    // to the result grid.
    val submittedState = remember { mutableStateOf("") }
    val submitted by submittedState
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Read once here; search refreshes it after each submitted query, so the list only changes
    // through that path.
    val historyState = remember { mutableStateOf(SearchHistory.all()) }
    // Filled by the suggestion effect below; submit falls back to its first entry when the field
    // is blank.
    val guessState = remember { mutableStateOf<List<String>>(emptyList()) }
    var guess by guessState
    // 榜单 tab:只保留 AppConfig 开启的分类下标
    val tabs = rankTabs.indices.filter { AppConfig.show(rankTabs[it].flag) }
    // Holds an index into rankTabs, not a position in tabs; with tabs = [1, 3] the screen starts
    // on tab 1, and with no enabled tabs it falls back to 0.
    val tabState = remember { mutableIntStateOf(tabs.firstOrNull() ?: 0) }
    var tab by tabState
    // A missing key means the tab has never loaded successfully; loadRank relies on containsKey to
    // skip refetching a tab that already has data.
    val rankItems = remember { mutableStateMapOf<Int, List<HotItem>>() }
    val rankPage = remember { mutableStateMapOf<Int, Int>() }
    val rankHasMore = remember { mutableStateMapOf<Int, Boolean>() }
    val rankFailed = remember { mutableStateMapOf<Int, Boolean>() }
    // Shared by every tab, so it can be true because of another tab's request.
    val rankLoadingState = remember { mutableStateOf(false) }
    val rankLoading by rankLoadingState
    // Replaced wholesale by search rather than mutated, so the result grid recomposes with the new
    // instance.
    val feedState = remember { mutableStateOf(MovieFeed()) }
    val feed by feedState

    // 进入:携带关键词则直接搜索,否则稍候再请求焦点拉起键盘。
    LaunchedEffect(Unit) {
        // requestFocus can throw when the requester is not yet attached to the text field, which
        // is why it runs after a short delay and inside runCatching.
        if (initial.isNotEmpty()) search(focus, scope, submittedState, keywordState, historyState, feedState, initial); else { delay(350); runCatching { focusRequester.requestFocus() } }
    }
    // 「猜你想搜」:取首页推荐片名,去空去重后打散取 4 条
    LaunchedEffect(Unit) {
        // Any failed request or parse produces an empty list, so no suggestions appear. Example:
        // titles ["A", "", "A", "B"] become ["A", "B"] in random order.
        val names = runCatching {
            JsonValue.movies(JsonValue.obj(MovieApi.request("index/home"))["recommend"])
        }.getOrDefault(emptyList()).map { it.title }.filter { it.isNotEmpty() }.distinct().shuffled().take(4)
        guess = names
    }

    // 切换分类 → 加载该分类榜单
    LaunchedEffect(tab) {
        // loadRank returns at once while another load runs, so without this wait a tab switch
        // during a load would drop its request; a further tab change cancels this effect while it
        // waits.
        snapshotFlow { rankLoadingState.value }.first { !it }
        // A first-page load; revisiting a tab that already has items returns early in loadRank, so
        // its list and page are kept.
        loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, false)
    }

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
                            // Typing changes only keyword; the submitted query, and the results
                            // shown for it, stay until the next submit.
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
                                        // The placeholder sits under inner() in the Box, so the
                                        // cursor and typed text draw above it until the first
                                        // character clears it.
                                        if (keyword.isEmpty()) Text(tr("\u0626\u0649\u0632\u062f\u06d5\u0634…"), color = colors.textMuted, fontSize = IosText.subheadline)
                                        inner()
                                    }
                                }
                            )
                            // Clearing resets the text and the suggestions but not the submitted
                            // query, so the current results stay on screen; afterwards a blank
                            // submit has no suggestion to fall back on and does nothing.
                            if (keyword.isNotEmpty()) {
                                Spacer(Modifier.width(4.dp))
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
                // Only the ranking view gets shortcut tiles; they vanish once a query is
                // submitted.
                Shortcuts(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp))
            }
        }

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
                // Keys must be unique within the list, so every movie id in the feed has to be
                // distinct.
                items(current.movies, key = { it.id }) { m ->
                    MoviePoster(
                        imageUrl = m.image, title = m.title, typeName = m.category, score = m.score,
                        width = 104.dp, height = 148.dp,
                        onClick = { Nav.openMovie(m) },
                    )
                }
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // Retry goes through search with the submitted text, which installs a new
                        // feed and starts again from its first request.
                        LoadingState(current.loading, current.error, current.movies.isEmpty()) { search(focus, scope, submittedState, keywordState, historyState, feedState, submitted) }
                        // Appears only while the feed reports more results, and hands the captured
                        // instance to launchSearchFeed.
                        if (current.hasMore) AutoLoadMore(current.loading) { launchSearchFeed(scope, current) }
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
                    RankGridTitle(tr("\u0626\u0649\u0632\u062f\u06d5\u0634\u0646\u0649 \u0627\u062c\u0631\u0627 \u0642\u0649\u0644"))
                }
                // Search history (chips that rerun a search, and the clear button); the rank tabs and list follow below.
                searchGridContent(colors, focus, scope, keywordState, submittedState, historyState, feedState, emptyList(), tabState,
                    rankList, rankFailed, rankHasMore, rankItems, rankPage, rankLoadingState)
                // Tapping a chip sets tab, which restarts the LaunchedEffect keyed on tab and
                // loads that tab if it has no data.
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
                                    rankTabs[idx].title, fontSize = IosText.caption,
                                    color = if (sel) Color.Black else colors.textPrimary,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                }
                // The text reads the shared rankLoading flag, so the loading wording can also
                // appear while another tab's request is still running.
                if (rankList.isEmpty()) {
                    // 该分类无数据:加载中或空态,失败时可重试
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Built from up to three lines: a first line chosen by the loading flag, a
                        // fixed second line, and a third line added only when this tab's first
                        // load failed.
                        EmptyView(
                            (if (rankLoading) tr("\u062a\u06d0\u062e\u0649 \u064a\u06c8\u0643\u0644\u0649\u0646\u06d0\u06cb\u0627\u062a\u0642\u0649...") else tr("\u0645\u0627\u0632\u0645\u06c7\u0646\u0647\u06d0\u062a \u064a\u0648\u0642")) + "\n" + tr("\u06cb\u0627\u0642\u062a\u0649\u0646\u0649 \u0686\u0627\u0642\u0649\u0631\u0633\u0627\u0645 \u0642\u0627\u064a\u062a\u0627 \u0631\u06d0\u062a\u0644\u06d0\u0646\u06cb\u06c8") + (if (rankFailed[tab] == true) "\n" + tr("\u0642\u0627\u064a\u062a\u0627 \u0645\u0627\u0646\u062f\u0627\u0631\u062f\u0649\u0646") else ""),
                            onRetry = if (rankFailed[tab] == true) {{ scope.launch { loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, false) } }} else null,
                        )
                    }
                } else {
                    // loadRank removes duplicate ids within a tab, which keeps these keys unique.
                    itemsIndexed(rankList, key = { _, it -> it.movie.id }) { _, hotItem ->
                        MoviePoster(
                            imageUrl = hotItem.movie.image, title = hotItem.movie.title, typeName = null, score = hotItem.movie.score,
                            width = 104.dp, height = 148.dp,
                            onClick = { Nav.openMovie(hotItem.movie) },
                        )
                    }
                }
                // The footer needs both loaded items and an explicit true for hasMore; a tab whose
                // flag was never set shows no footer.
                if (rankItems[tab].orEmpty().isNotEmpty() && rankHasMore[tab] == true) item(span = { GridItemSpan(maxLineSpan) }) {
                    AutoLoadMore(rankLoading) {
                        // Passes more = true, so loadRank requests the page after the stored one
                        // and appends to it.
                        scope.launch { loadRank(rankItems, rankHasMore, rankFailed, rankPage, rankLoadingState, tab, true) }
                    }
                }
            }
        }
    }
}

/**
 * Thin accessors over the remembered holders; each one only reads or writes value, with no other
 * effect.
 */
private fun queryText(state: MutableState<String>) = state.value

private fun labelText(state: MutableState<String>) = state.value

internal fun historyItems(state: MutableState<List<String>>) = state.value

private fun suggestionItems(state: MutableState<List<String>>) = state.value

internal fun selectedTab(state: MutableIntState) = state.intValue

private fun isLoading(state: MutableState<Boolean>) = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentFeed(state: MutableState<MovieFeed>) = state.value

/**
 * Starts a new search for query, applying each change to the holders the screen reads.
 */
internal fun search(
    focus: FocusManager,
    scope: CoroutineScope,
    submitted: MutableState<String>,
    keyword: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
    query: String,
) {
    val trimmed = query.trim()
    // A blank query is a no-op, so neither the history nor the feed changes.
    if (trimmed.isEmpty()) return
    focus.clearFocus()
    setSubmittedText(submitted, trimmed)
    // Writes the trimmed form back into the field, so "  dune " leaves both the field and the
    // submitted query as "dune".
    setQueryText(keyword, trimmed)
    SearchHistory.remember(trimmed)
    setHistory(history, SearchHistory.all())
    // The new feed is installed before its load starts, so the result grid shows this instance's
    // loading state from the first frame.
    val next = MovieFeed()
    setFeed(feed, next)
    // Runs in the composition scope from rememberCoroutineScope, so the request is cancelled when
    // SearchScreen leaves composition.
    scope.launch { next.load("search/index", mapOf("keyword" to trimmed)) }
}

/**
 * Runs a search from the field, first copying in the first suggestion when the field is blank.
 */
private fun submit(
    query: MutableState<String>,
    suggestions: MutableState<List<String>>,
    focus: FocusManager,
    scope: CoroutineScope,
    submitted: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
) {
    // Example: with the field "  " and suggestions ["X", "Y"], the field becomes "X" and "X" is
    // searched; with no suggestions the blank text reaches search, which returns.
    if (queryText(query).isBlank()) suggestionItems(suggestions).firstOrNull()?.let { setQueryText(query, it) }
    search(focus, scope, submitted, query, history, feed, queryText(query))
}

// Loads a page of the hot-search ranking for the tab at [index]; with [more] the next page is appended.
internal suspend fun loadRank(
    itemsByRank: SnapshotStateMap<Int, List<HotItem>>,
    hasMoreByRank: SnapshotStateMap<Int, Boolean>,
    errorByRank: SnapshotStateMap<Int, Boolean>,
    pageByRank: SnapshotStateMap<Int, Int>,
    loading: MutableState<Boolean>,
    index: Int,
    more: Boolean,
) {
    // Returns early in three cases: another load is running; a first-page load is asked for a tab
    // that already has an entry; or a load-more is asked while hasMore is not true. Since && binds
    // tighter than ||, each clause is checked separately.
    if (isLoading(loading) || !more && itemsByRank.containsKey(index) || more && hasMoreByRank[index] != true) return
    setLoading(loading, true)
    // Clearing the flag first removes the failure message and retry link while the new attempt
    // runs.
    errorByRank.remove(index)
    // A fresh load asks for page 1; load-more asks for the stored page plus one, or page 2 when no
    // page has been stored.
    val page = if (more) (pageByRank[index] ?: 1) + 1 else 1
    val tab = rankTabs[index]
    try {
        val root = JsonValue.obj(MovieApi.request(
                "h5api/content/hotSearch",
                mapOf("page_size" to "9", "page" to page.toString(), tab.key to tab.value),
            ))
        // Entries with an empty id are dropped, because the grid uses the id as the item key.
        val movies = JsonValue.movies(root["items"]).filter { it.id.isNotEmpty() }
        val mapped = movies.map(::hotItem)
        val existing = if (more) itemsByRank[index].orEmpty() else emptyList()
        // Seeded with the ids already shown; add returns false for an id it has seen, which
        // filters repeats both across pages and within this page. Example: existing [a, b] plus
        // page [b, c, c] keeps only [c].
        val ids = HashSet<String>()
        existing.forEach { item -> ids.add(item.movie.id) }
        val unique = mapped.filter { item -> ids.add(item.movie.id) }
        // Assigns a new list instead of mutating the old one, so the snapshot map notifies its
        // readers.
        itemsByRank[index] = existing + unique
        // Stored even when every entry was a duplicate, so the next load-more moves on to the
        // following page.
        pageByRank[index] = page
        val pagination = JsonValue.obj(root["pagination"])
        // Uses the server's has_more when pagination carries it; otherwise a full raw page of 9
        // counts as more, measured before empty ids are dropped.
        val hasMore = pagination["has_more"]?.let(JsonValue::bool) ?: (JsonValue.list(root["items"]).size >= 9)
        // A page that mapped to no entries ends paging even if the server reported more.
        hasMoreByRank[index] = hasMore && mapped.isNotEmpty()
    } catch (e: CancellationException) {
        // Rethrown so cancellation, for example from a tab switch or from leaving the screen, is
        // not recorded as a load failure.
        throw e
    } catch (e: Exception) {
        // Only a failed first page is flagged; a failed load-more leaves hasMore as it was, so the
        // footer can trigger again. The tab also gets no items entry, so a retry or a revisit
        // refetches it.
        if (!more) errorByRank[index] = true
    } finally {
        // Runs on every exit path, which releases the LaunchedEffect in SearchScreen that waits
        // for this flag to become false.
        setLoading(loading, false)
    }
}

// Rounded search field with a placeholder and a clear button.
@Composable
private fun RowScope.SearchFieldRow(
    colors: CinemaColors,
    focusManager: FocusManager,
    coroutineScope: CoroutineScope,
    focusRequester: FocusRequester,
    query: MutableState<String>,
    suggestions: MutableState<List<String>>,
    submittedQuery: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
) {
    Row(
        Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(colors.ink.copy(alpha = 0.08f)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(NikapIcons.magnifyingglass, null, Modifier.size(19.dp), tint = systemSecondary)
        // Emptying the text here also clears the submitted query and installs an empty feed, which
        // brings the ranking view back.
        BasicTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                if (it.isEmpty()) {
                    submittedQuery.value = ""
                    feed.value = MovieFeed()
                }
            },
            modifier = Modifier.weight(1f).focusRequester(focusRequester),
            singleLine = true,
            textStyle = TextStyle(fontSize = IosText.subheadline, fontFamily = UyghurFont, color = colors.foreground),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                submit(query, suggestions, focusManager, coroutineScope, submittedQuery, history, feed)
            }),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (query.value.isEmpty()) {
                        Text(
                            text = suggestions.value.firstOrNull() ?: getDefaultPrompt(),
                            color = colors.foreground.copy(alpha = 0.3f),
                            fontSize = IosText.subheadline,
                            maxLines = 1
                        )
                    }
                    inner()
                }
            }
        )
        if (query.value.isNotEmpty()) {
            Icon(
                NikapIcons.xmarkCircleFill,
                null,
                Modifier.size(19.dp).tap {
                    // Resets the text, the submitted query and the feed together, then puts focus
                    // back in the field so typing can continue.
                    query.value = ""
                    submittedQuery.value = ""
                    feed.value = MovieFeed()
                    runCatching { focusRequester.requestFocus() }
                },
                tint = systemSecondary.copy(alpha = 0.5f)
            )
        }
    }
}

private fun launchSearchFeed(coroutineScope: CoroutineScope, feed: MovieFeed) {
    coroutineScope.launch {
        // The next page of the results is appended to the feed instance that was passed in.
        loadMoreFeed(feed)
    }
}

// A row of tappable shortcut tiles; each tile is shown only when its home section is enabled.
@Composable
private fun Shortcuts(modifier: Modifier) {
    val colors = Cinema.colors
    // icon is a drawable resource id; open is the navigation action run on tap.
    data class Shortcut(val title: String, val icon: Int, val open: () -> Unit)
    val items = buildList {
        if (AppConfig.show("home_all")) add(Shortcut(tr("بارلىق"), R.drawable.shortcut_all) { Nav.push { BrowseScreen() } })
        /**
         * This tile needs two config flags to be enabled; each other tile needs one.
         */
        if (AppConfig.show("home_today") && AppConfig.show("collections")) add(Shortcut(tr("توپلام"), R.drawable.shortcut_collection) { Nav.push { CollectionListScreen() } })
        if (AppConfig.show("home_actors")) add(Shortcut(tr("ئارتىس"), R.drawable.shortcut_actors) { Nav.push { ActorListScreen() } })
        if (AppConfig.show("home_free")) add(Shortcut(tr("ھەقسىز"), R.drawable.shortcut_free) { Nav.push { FreeMovieListScreen() } })
    }
    // With no enabled tiles nothing is composed, so the modifier's padding takes no space either.
    if (items.isEmpty()) return
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { shortcut ->
            Row(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(colors.ink.copy(0.06f)).tap(shortcut.open),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(shortcut.icon), null, Modifier.size(24.dp), contentScale = ContentScale.Fit)
                Text(shortcut.title, color = colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// Rank card: shows one ranked hot item with its poster, heat, title and detail.
@Composable
internal fun RankCard(rank: Int, item: HotItem) {
    val colors = Cinema.colors
    val m = item.movie
    // top three carry a red / orange / gold badge, the rest a translucent black
    val medal = when (rank) { 1 -> Color(0xFFFF5445); 2 -> Color(0xFFFF8C33); 3 -> Color(0xFFF2B326); else -> Color.Black.copy(alpha = 0.55f) }
    // The whole card, including the title and the detail line, opens the movie.
    Column(Modifier.tap { Nav.openMovie(m) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // poster with the heat overlaid on the bottom edge and the rank badge in the top corner
        Box(Modifier.fillMaxWidth().aspectRatio(0.72f).clip(RoundedCornerShape(10.dp))) {
            Poster(m.image, Modifier.fillMaxSize())
            // The gradient runs from transparent to 70% black, darkening only the lower edge
            // behind the heat text.
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.70f))))
                    .padding(start = 8.dp, end = 8.dp, top = 18.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(NikapIcons.flame, contentDescription = null, tint = Color.White, modifier = Modifier.size(13.dp))
                Text(item.heat, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFamily = FontFamily.Default))
            }
            // Minimum 24dp in both directions; the badge widens for multi-digit ranks such as 12.
            Box(
                Modifier.align(Alignment.TopStart).heightIn(min = 24.dp).widthIn(min = 24.dp)
                    .clip(RoundedCornerShape(8.dp)).background(medal),
                contentAlignment = Alignment.Center,
            ) {
                Text(rank.toString(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black, style = TextStyle(fontStyle = FontStyle.Italic, fontFamily = FontFamily.Default))
            }
        }
        Text(m.title, color = colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        // The detail line is left out when empty, so cards without detail are one line shorter.
        if (item.detail.isNotEmpty()) Text(item.detail, color = systemSecondary, fontSize = IosText.caption, maxLines = 1)
    }
}

// Poster cell of the result and rank grids: [width]×[height] cover with the score in its top-left
// corner and [typeName] (when given) along its bottom, then the title on one line.
@Composable
private fun MoviePoster(imageUrl: String, title: String, typeName: String?, score: String, width: Dp, height: Dp, onClick: () -> Unit) {
    val colors = Cinema.colors
    // The fixed width keeps the title's ellipsis aligned with the cover width instead of the grid
    // cell width.
    Column(Modifier.width(width).tap(onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.size(width, height).clip(RoundedCornerShape(8.dp))) {
            Poster(imageUrl, Modifier.fillMaxSize())
            PosterScore(score, Modifier.align(Alignment.TopStart))
            // Null or blank hides the bottom strip; the rank grid passes null, so only result
            // cells show it.
            if (!typeName.isNullOrBlank()) Text(typeName, Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f)).padding(vertical = 2.dp),
                color = Color.White, fontSize = IosText.caption, textAlign = TextAlign.Center, maxLines = 1)
        }
        Text(title, color = colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Large bold title at the top of the rank grid.
@Composable
private fun RankGridTitle(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 14.dp),
        color = Cinema.colors.foreground, fontSize = IosText.title2, fontWeight = FontWeight.Bold)
}

// Centred message (lines split by "\n"), with a retry link when [onRetry] is given.
@Composable
private fun EmptyView(text: String, onRetry: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = systemSecondary, fontSize = IosText.subheadline, textAlign = TextAlign.Center)
        // The retry link is composed only when a callback is given, and the tap area includes its
        // padding.
        if (onRetry != null) Text(tr("قايتا سىناش"), Modifier.tap(onRetry).padding(horizontal = 12.dp, vertical = 6.dp),
            color = Cinema.colors.link, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold)
    }
}
