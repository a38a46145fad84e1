package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.BrandRefreshBox
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.ReportGlassScroll
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.ads.adStripVisible
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HomeScreen() {
    val scope = rememberCoroutineScope()
    val allTabs = remember { mutableStateOf(HomeTab.cached) }
    // Tabs hidden by AppConfig are dropped, and if none remain the recommend tab alone is shown,
    // so tabs is never empty.
    val tabs = allTabs.value.filter { AppConfig.show(it.regionKey) }
        .ifEmpty { listOf(HomeTab.recommend) }
    val selected = rememberSaveable { mutableIntStateOf(0) }

    // A restored index can point past the list when tabs shrink after loadTabs or AppConfig
    // filtering, so it falls back to the first tab before any lookup uses it.
    if (selected.intValue < 0 || selected.intValue >= tabs.size) {
        selected.intValue = 0
    }
    // A tab without a category value is the recommend (home) tab
    val isRecommend = tabs.getOrNull(selected.intValue)?.value.isNullOrEmpty()

    val genres = remember { mutableStateOf<List<String>>(emptyList()) }
    val banners = remember { mutableStateOf(PlacementBanners.cached()) }
    val sections = remember { mutableStateOf<List<MovieSection>>(emptyList()) }
    val categories = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val allFeed = remember { MovieFeed() }
    val categoryFeeds = remember { mutableMapOf<String, MovieFeed>() }

    val tabKey = tabs.getOrNull(selected.intValue)?.value ?: ""
    val currentFeed = feedFor(categoryFeeds, tabKey)

    val latestByTab = remember { mutableStateMapOf<String, List<Movie>>() }
    val genresByTab = remember { mutableStateMapOf<String, List<Pair<String, List<Movie>>>>() }
    // "tab|genres" keys that were already requested
    val loadedFor = remember { mutableSetOf<String>() }
    // Scroll position of each tab's list (key → state)
    val catLazyStates = remember { mutableMapOf<String, LazyListState>() }
    val shortDramaFeed = remember { MovieFeed() }
    val cartoonFeed = remember { MovieFeed() }
    val shortGridFeed = remember { MovieFeed() }
    val actors = remember { mutableStateOf<List<Actor>>(emptyList()) }
    val homeCollections = remember { mutableStateOf<List<MovieCollection>>(emptyList()) }

    val latest = latestByTab[tabKey] ?: emptyList()
    val genreRows = genresByTab[tabKey] ?: emptyList()

    // Category code of the cartoon section, looked up by its title
    val cartoonCategory = categories.value.firstOrNull {
        // Titles are compared after trimming; if none matches, the first literal is used as the
        // code.
        setOf("\u0643\u0627\u0631\u062a\u06c7\u0646", "\u0643\u0627\u0631\u062a\u0648\u0646", "\u5361\u901a", "\u52a8\u753b")
            .contains(it.first.trim())
    }?.second ?: "\u0643\u0627\u0631\u062a\u06c7\u0646"

    val readyTabs = remember { mutableStateListOf<String>() }

    LaunchedEffect(Unit) { loadTabs(tabs, genres, allTabs, selected) }
    // Reruns whenever Account.contentKey changes; actors and collections load in parallel, and the
    // all-movies feed starts only after loadHome returns.
    LaunchedEffect(Account.contentKey) {
        launch { actors.value = loadActors() }
        launch { homeCollections.value = loadHomeCollections() }
        loadHome(
            loading, error, categories, sections, banners,
            shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed,
        )
        allFeed.load("catalog/lists", mapOf("page_size" to "12"))
    }

    LaunchedEffect(selected.intValue, genres.value) {
        // A change of genres gives a new key and so a new request; for a tab value "x" and genres
        // ["a","b"] the key is "x|a,b".
        val key = tabKey + "|" + genres.value.joinToString(",")
        if (!isRecommend && !loadedFor.contains(key)) {
            // The key is marked before the request starts, so the preload loop below skips a tab
            // already being loaded here, and the other way round; loadedFor is never cleared, so a
            // key is requested at most once by these two effects.
            loadedFor.add(key)
            loadCategory(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
        }
    }

    val appContext = LocalContext.current.applicationContext
    // Once the home sections are there: preload banner images, then every other tab and its posters
    LaunchedEffect(sections.value.isNotEmpty(), genres.value, tabs.map { it.value }) {
        if (sections.value.isEmpty()) return@LaunchedEffect
        val loader = SingletonImageLoader.get(appContext)
        for (banner in banners.value.values.flatten()) {
            val url = JsonValue.url(banner.image) ?: continue
            loader.enqueue(ImageRequest.Builder(appContext).data(url).size(1080, 491).build())
        }
        delay(600L)
        for (tab in tabs) {
            val key = tab.value + "|" + genres.value.joinToString(",")
            // An empty value is the recommend tab, which loadHome fills instead.
            if (tab.value.isEmpty() || loadedFor.contains(key)) continue
            loadedFor.add(key)
            // A failing tab is skipped so the remaining tabs still get preloaded.
            runCatching {
                loadCategoryFor(genresByTab, readyTabs, genres, categoryFeeds, latestByTab, tab.value)
            }
            // Posters queued per tab are its latest row plus at most the first 9 feed movies.
            val posters = (latestByTab[tab.value] ?: emptyList()) +
                feedFor(categoryFeeds, tab.value).movies.take(9)
            for (movie in posters) {
                val url = JsonValue.url(movie.image) ?: continue
                loader.enqueue(ImageRequest.Builder(appContext).data(url).size(400, 600).build())
            }
        }
    }

    // Banners of the selected tab's channel, falling back to channel 1
    val bannerChannel = tabs.getOrNull(selected.intValue)?.bannerChannel ?: 1
    val tabBanners = (banners.value[bannerChannel] ?: emptyList())
        .ifEmpty { banners.value[1] ?: emptyList() }
    // One banner list per distinct channel, each empty one falling back to channel 1, then empties
    // dropped and lists with the same id sequence merged, so tabs sharing banners give one pager
    // set.
    val bannerSets = (tabs.map { it.bannerChannel }.distinct().map { channel ->
        (banners.value[channel] ?: emptyList()).ifEmpty { banners.value[1] ?: emptyList() }
    } + listOf(tabBanners))
        .filter { it.isNotEmpty() }
        .distinctBy { list -> list.map { it.id } }

    val colors = Cinema.colors
    val home = sections.value.firstOrNull { it.id == "recommend" }?.movies ?: emptyList()
    val hotSections = sections.value.filter { it.id != "recommend" && it.id != "karton" }
    val midId = hotSections.firstOrNull { it.id == "update" }?.id ?: hotSections.firstOrNull()?.id

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HomeTopBar()
        val tabBarPadding = LocalTabBarPadding.current
        // The same height offsets the refresh indicator and the list's top padding, keeping
        // content below the floating category bar; it is zero when that bar is hidden.
        val stripHeight = if (tabs.size > 1) 60.dp else 0.dp
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            BrandRefreshBox(
                refreshing.value,
                {
                    scope.launch {
                        refreshing.value = true
                        // The recommend tab reloads tabs, home sections and the all feed; any
                        // other tab reloads only its own category.
                        if (isRecommend) {
                            loadTabs(tabs, genres, allTabs, selected)
                            loadHome(
                                loading, error, categories, sections, banners,
                                shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed,
                            )
                            allFeed.load("catalog/lists", mapOf("page_size" to "12"))
                        } else {
                            loadCategory(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
                        }
                        refreshing.value = false
                    }
                },
                Modifier.fillMaxSize(),
                4.dp + stripHeight,
            ) {
                // Each tab key keeps its own scroll state, so switching tabs restores the previous
                // position while this screen stays in composition.
                val listState = catLazyStates.getOrPut(tabKey) { LazyListState() }
                ReportGlassScroll(listState.isScrollInProgress)
                val stripPlacement = if (isRecommend) "home_strip" else "movies_strip"
                val stripVisible = adStripVisible(stripPlacement)
                val stripModifier = Modifier.padding(top = 10.dp)
                LazyColumn(
                    modifier = Modifier.fillMaxSize().glassSource(),
                    state = listState,
                    contentPadding = PaddingValues(top = stripHeight + 4.dp, bottom = tabBarPadding),
                ) {
                    if (bannerSets.isNotEmpty()) {
                        // Fixed item keys let LazyColumn keep each item's state when rows above it
                        // appear or vanish.
                        item(key = "banner") { HomeBannerPager(bannerSets, tabBanners) }
                    }
                    if (stripVisible) {
                        item(key = "strip") { AdStrip(stripPlacement, stripModifier) }
                    }
                    if (isRecommend) {
                        item(key = "recommend") { MovieShelf(home) }
                        items(hotSections, key = { it.id }) { section ->
                            MovieShelf(section.movies)
                        }
                        item(key = "all") { MovieGrid(allFeed.movies) }
                    } else {
                        item(key = "latest") { MovieShelf(latest) }
                        items(genreRows, key = { it.first }) { row ->
                            MovieShelf(row.second)
                        }
                        item(key = "feed") { MovieGrid(currentFeed.movies) }
                    }
                }
            }
            // Matches stripHeight: the bar and its reserved space appear only with more than one
            // tab.
            if (tabs.size > 1) {
                HomeGlassCategories(
                    tabs.map { tr(it.title) },
                    selected.intValue,
                    { selected.intValue = it },
                    Modifier.padding(horizontal = 24.dp).padding(top = 5.dp).height(37.dp),
                )
            }
        }
    }
}
