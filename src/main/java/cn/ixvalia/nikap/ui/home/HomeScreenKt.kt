/*
 * Builds the home screen: a top bar, a strip of language tabs, and a pull-to-refresh list that
 * shows either the recommend content (banners, shortcuts, sections, extra shelves and an endless
 * list of all movies) or the selected category's latest row, genre rows and paged grid. HomeScreen
 * keeps its state in remembered holders and fills them from LaunchedEffects that call loadTabs,
 * loadHome and loadCategoryFor. Those functions write into snapshot maps keyed by a tab's category
 * value, and homeListContent reads the maps to emit the list items. A category's content stays
 * hidden until loadCategoryFor adds the tab's value to readyTabs. HomeGlassCategoriesContent and
 * GlassCategoryIndicator draw the tab bar with an animated pill and map touch positions to indices
 * in mirrored order. HomeShortcuts, TodayShortcutIcon and CountBadge draw the shortcut row and its
 * badges.
 */
package cn.ixvalia.nikap.ui.home

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.BrandRefreshBox
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.ReportGlassScroll
import cn.ixvalia.nikap.ui.ads.AdStrip
import cn.ixvalia.nikap.ui.ads.adStripVisible
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.tap
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level home composable. It owns every piece of home state, starts the loading effects, and
 * lays the tab bar over the list so that both share one Box.
 */
@Composable
fun HomeScreen() {
    // Tied to this composition, so refreshes, retries and page loads launched from taps are
    // cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Starts from HomeTab.cached, so a tab list fetched earlier is shown before loadTabs answers.
    val allTabs = remember { mutableStateOf(HomeTab.cached) }
    // Visible tabs are the ones whose regionKey passes AppConfig.show. When none pass, the
    // recommend tab alone is shown, so tabs is never empty.
    val tabs = allTabs.value.filter { AppConfig.show(it.regionKey) }
        .ifEmpty { listOf(HomeTab.recommend) }
    // An index into the filtered tabs list, not into allTabs. rememberSaveable keeps it across
    // activity recreation.
    val selected = rememberSaveable { mutableIntStateOf(0) }

    // Clamps a stale index while composing. For example, a saved index of 3 after the list shrank
    // to two tabs is reset to 0, the recommend tab.
    if (selected.intValue < 0 || selected.intValue >= tabs.size) {
        selected.intValue = 0
    }
    // A tab without a category value is the recommend (home) tab
    val isRecommend = tabs.getOrNull(selected.intValue)?.value.isNullOrEmpty()

    val genres = remember { mutableStateOf<List<String>>(emptyList()) }
    // Banner lists keyed by channel number, seeded from PlacementBanners.cached() so banners can
    // show before loadHome returns.
    val banners = remember { mutableStateOf(PlacementBanners.cached()) }
    val sections = remember { mutableStateOf<List<MovieSection>>(emptyList()) }
    val categories = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    // Backs the "all movies" grid under the recommend tab. It is filled by load("catalog/lists")
    // with a page size of 12 each time the content key changes.
    val allFeed = remember { MovieFeed() }
    // One feed per tab value, created on demand by feedFor. This is a plain map rather than
    // snapshot state, so adding a feed does not trigger recomposition by itself.
    val categoryFeeds = remember { mutableMapOf<String, MovieFeed>() }

    // The recommend tab has an empty value, so tabKey is "" there. Its feed and map entries are
    // never filled by the category loaders.
    val tabKey = tabs.getOrNull(selected.intValue)?.value ?: ""
    val currentFeed = feedFor(categoryFeeds, tabKey)

    // Snapshot maps, so each write from loadCategoryFor recomposes the list. Both maps are keyed
    // by the tab value.
    val latestByTab = remember { mutableStateMapOf<String, List<Movie>>() }
    val genresByTab = remember { mutableStateMapOf<String, List<Pair<String, List<Movie>>>>() }
    // "tab|genres" keys that were already requested
    val loadedFor = remember { mutableSetOf<String>() }
    // Scroll position of each tab's list (key → state)
    val catLazyStates = remember { mutableMapOf<String, LazyListState>() }
    // Feeds for the extra shelves, all loaded by loadHome after the home sections arrive.
    val shortDramaFeed = remember { MovieFeed() }
    val cartoonFeed = remember { MovieFeed() }
    val shortGridFeed = remember { MovieFeed() }
    val actors = remember { mutableStateOf<List<Actor>>(emptyList()) }
    val homeCollections = remember { mutableStateOf<List<MovieCollection>>(emptyList()) }

    // A tab that has not loaded yet reads as empty lists rather than null.
    val latest = latestByTab[tabKey] ?: emptyList()
    val genreRows = genresByTab[tabKey] ?: emptyList()

    // Category code of the cartoon section, looked up by its title
    val cartoonCategory = cartoonCode(categories.value, "\u0643\u0627\u0631\u062a\u06c7\u0646")

    // Tab values whose first category load has completed. homeListContent shows a loading state
    // for any tab not in this list.
    val readyTabs = remember { mutableStateListOf<String>() }

    // Runs once, when HomeScreen enters composition. It passes the visible tabs so loadTabs can
    // keep the same tab selected after the list changes.
    LaunchedEffect(Unit) { loadTabs(tabs, genres, allTabs, selected) }
    // Restarts whenever Account.contentKey changes, which cancels the previous run. Actors and
    // collections load in child coroutines alongside loadHome. The all-movies feed loads only
    // after loadHome returns.
    LaunchedEffect(Account.contentKey) {
        // Each loader object is invoked with the child coroutine's own scope.
        launch { HomeActorsLoader(actors)(this) }
        launch { HomeCollectionsLoader(homeCollections)(this) }
        loadHome(
            loading, error, categories, sections, banners,
            shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed,
        )
        // Runs after loadHome even when loadHome recorded an error, because loadHome catches every
        // failure except cancellation.
        allFeed.load("catalog/lists", mapOf("page_size" to "12"))
    }

    // Reruns on a tab switch or when the genre list changes. The key joins the tab value and the
    // genres, for example "x|a,b". A new genre list therefore reloads a tab that was already
    // loaded with the old genres.
    LaunchedEffect(selected.intValue, genres.value) {
        val key = tabKey + "|" + genres.value.joinToString(",")
        if (!isRecommend && !loadedFor.contains(key)) {
            // The key is marked before the request starts, so the preload loop below skips a tab
            // already being loaded here, and the other way round; a key is unmarked again when its
            // load fails or is cancelled.
            loadedFor.add(key)
            try {
                // loadCategory reads the selected index again itself and does nothing for an
                // out-of-range index.
                loadCategory(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
            } catch (e: Throwable) {
                loadedFor.remove(key)
                // Rethrowing keeps cancellation propagating to the effect after the key has been
                // unmarked.
                throw e
            }
        }
    }

    // Image requests are built with the application context rather than the activity context.
    val appContext = LocalContext.current.applicationContext
    // Once the home sections are there: preload banner images, then every other tab and its posters
    LaunchedEffect(sections.value.isNotEmpty(), genres.value, tabs.map { it.value }) {
        // Does nothing until home sections exist, so preloading never competes with the first home
        // request.
        if (sections.value.isEmpty()) return@LaunchedEffect
        // Requests are only enqueued into the shared image loader. Nothing here waits for an image
        // to finish.
        val loader = SingletonImageLoader.get(appContext)
        for (banner in banners.value.values.flatten()) {
            val url = JsonValue.url(banner.image) ?: continue
            // Banner images are decoded at 1080x491 and posters at 400x600.
            loader.enqueue(ImageRequest.Builder(appContext).data(url).size(1080, 491).build())
        }
        // A short pause after queuing the banner images, before the category requests begin.
        delay(600L)
        // Tabs are loaded one after another. Each loadCategoryFor finishes before the next tab
        // starts.
        for (tab in tabs) {
            val key = tab.value + "|" + genres.value.joinToString(",")
            // Skips the recommend tab (empty value) and any tab that is already loading or already
            // loaded with the same genre list.
            if (tab.value.isEmpty() || loadedFor.contains(key)) continue
            loadedFor.add(key)
            // runCatching also catches CancellationException. That case is rethrown after
            // unmarking so the effect can still stop.
            runCatching {
                loadCategoryFor(genresByTab, readyTabs, genres, categoryFeeds, latestByTab, tab.value)
            }.onFailure {
                loadedFor.remove(key)
                if (it is CancellationException) throw it
            }
            // Preloads the tab's latest row plus the first nine items of its category feed.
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
    // For example, with channel 3 empty and channel 1 holding two banners, tabBanners is channel
    // 1's list.
    val tabBanners = (banners.value[bannerChannel] ?: emptyList())
        .ifEmpty { banners.value[1] ?: emptyList() }
    // One banner list for each distinct channel among the tabs, using the same channel-1 fallback,
    // plus the current tab's list. Empty lists are dropped, and lists with the same id sequence
    // are kept once. homeListContent keeps all of them composed.
    val bannerSets = (tabs.map { it.bannerChannel }.distinct().map { channel ->
        (banners.value[channel] ?: emptyList()).ifEmpty { banners.value[1] ?: emptyList() }
    } + listOf(tabBanners))
        .filter { it.isNotEmpty() }
        .distinctBy { list -> list.map { it.id } }

    val colors = Cinema.colors
    // The "recommend" section feeds the showcase. The "recommend" and "karton" sections are left
    // out of the section grids.
    val recommended = sections.value.firstOrNull { it.id == "recommend" }?.movies ?: emptyList()
    val hotSections = sections.value.filter { it.id != "recommend" && it.id != "karton" }
    // The section after which the extra shelves are inserted: "update" when present, otherwise the
    // first remaining section, and null when there are none.
    val shelfSectionId = hotSections.firstOrNull { it.id == "update" }?.id ?: hotSections.firstOrNull()?.id

    // Outer Box, so HomeDrawer can be layered above the whole column.
    Box(Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HomeTopBar()
        val tabBarPadding = LocalTabBarPadding.current
        // Space for the tab bar, reserved only when more than one tab is shown. It is added both
        // to the list's top padding and to the refresh indicator's offset.
        val stripHeight = if (tabs.size > 1) 60.dp else 0.dp
        // The tab bar is placed after BrandRefreshBox in this Box, so it floats above the list.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            BrandRefreshBox(
                refreshing.value,
                {
                    // The recommend tab reloads config, tabs, home sections, actors and the all
                    // feed; any other tab reloads the tabs and its own category.
                    homeScreenRetry(scope) {
                        homeScreenRefresh(
                            isRecommend, allFeed, refreshing, tabs, genres, allTabs, selected,
                            loading, error, categories, sections, banners, shortDramaFeed, cartoonFeed,
                            cartoonCategory, shortGridFeed, actors, genresByTab, readyTabs, categoryFeeds,
                            latestByTab,
                        )
                    }
                },
                Modifier.fillMaxSize(),
                4.dp + stripHeight,
            ) {
                // Each tab keeps its own LazyListState, so switching back to a tab restores its
                // scroll position. States are created on first visit and kept for the life of the
                // screen.
                val listState = catLazyStates.getOrPut(tabKey) { LazyListState() }
                // Reports whether this list is scrolling, for the glass effects.
                ReportGlassScroll(listState.isScrollInProgress)
                val stripPlacement = if (isRecommend) "home_strip" else "movies_strip"
                // The ad strip placement depends on the tab kind. The strip item is emitted only
                // when that placement is visible.
                val stripVisible = adStripVisible(stripPlacement)
                val stripModifier = Modifier.padding(top = 10.dp)
                LazyColumn(
                    modifier = Modifier.fillMaxSize().glassSource(),
                    state = listState,
                    contentPadding = PaddingValues(top = stripHeight + 4.dp, bottom = tabBarPadding),
                ) {
                    // A plain function called inside LazyColumn's content lambda. The
                    // LazyListScope is handed over as lazyColumn.
                    homeListContent(
                        tabBanners, bannerSets, stripVisible, stripPlacement, stripModifier, isRecommend,
                        recommended, hotSections, sections, loading, error, shelfSectionId, cartoonCategory, actors.value,
                        homeCollections.value, shortDramaFeed, shortGridFeed, cartoonFeed, allFeed, scope,
                        colors, tabs, selected, readyTabs, latest, genreRows, currentFeed,
                        onRetryHome = {
                            homeScreenRetry(scope) {
                                // Retry from the home state item reloads only the home sections
                                // and shelves, not the tabs, actors or the all-movies feed.
                                loadHome(loading, error, categories, sections, banners, shortDramaFeed, cartoonFeed, cartoonCategory, shortGridFeed)
                            }
                        },
                        onRetryCategory = {
                            homeScreenRetry(scope) {
                                // Retry from the category state item reloads only the selected
                                // tab's category.
                                homeScreenCategoryLoad(tabs, selected, genresByTab, readyTabs, genres, categoryFeeds, latestByTab)
                            }
                        },
                        lazyColumn = this,
                    )
                }
            }
            // With a single tab the bar is not drawn and stripHeight is zero.
            if (tabs.size > 1) {
                // Titles pass through tr. Selecting a cell writes the index, which reruns the
                // category effect for the new tab.
                HomeGlassCategories(
                    tabs.map { tr(it.title) },
                    selected.intValue,
                    { selected.intValue = it },
                    Modifier.padding(horizontal = 24.dp).padding(top = 5.dp).height(37.dp),
                )
            }
        }
    }
    // Composed last in the outer Box, so it sits above the column.
    HomeDrawer()
    }
}

/** Category code of the cartoon section, looked up by its title; [fallback] when none matches. */
internal fun cartoonCode(categories: List<Pair<String, String>>, fallback: String): String = categories.firstOrNull {
    // Titles are compared after trimming.
    setOf("\u0643\u0627\u0631\u062a\u06c7\u0646", "\u0643\u0627\u0631\u062a\u0648\u0646", "\u5361\u901a", "\u52a8\u753b")
        .contains(it.first.trim())
}?.second ?: fallback

/**
 * Returns the feed stored for key, creating and storing an empty one on first use. Later calls
 * return the same instance, so a load into it is seen by every reader.
 */
internal fun feedFor(feeds: MutableMap<String, MovieFeed>, key: String): MovieFeed {
    return feeds.getOrPut(key) { MovieFeed() }
}

/**
 * Fetches up to 30 artists flagged for home.
 */
internal suspend fun loadActors(actors: MutableState<List<Actor>>) {
    val result = runCatching {
        Actor.parse(JsonValue.obj(Account.request("public/artists?page=1&page_size=30&q=&region=&sex=&home=1")).get("items"))
    }
    // If the request or the parse fails, the current list is kept.
    actors.value = result.getOrElse { actors.value }
}

/**
 * Rebuilds the genre names and language tabs from catalog/categories. Names are taken from
 * cate_name or title, blanks and repeats are dropped, and the first order is kept. The selected
 * tab is carried over by value into the new list.
 */
internal suspend fun loadTabs(
    visibleTabs: List<HomeTab>,
    genres: MutableState<List<String>>,
    tabs: MutableState<List<HomeTab>>,
    tabIndex: MutableIntState
) {
    // A failed request passes null to JsonValue.obj. The resulting empty map returns early and
    // leaves genres, tabs and the selection unchanged.
    val map = JsonValue.obj(runCatching { MovieApi.request("catalog/categories") }.getOrNull())
    if (map.isEmpty()) return
    val seenGenres = HashSet<String>()
    val genreItems: Iterable<Map<String, Any?>> = JsonValue.list(map.get("genres"))
    val genreNames = ArrayList<String>()
    for (genreItem in genreItems) {
        val name = JsonValue.text(genreItem["cate_name"] ?: genreItem.get("title"))
        // seenGenres.add returns false for a name already seen, so only the first occurrence is
        // kept.
        if (!name.isBlank() && seenGenres.add(name)) {
            genreNames.add(name)
        }
    }
    // Genres are written even when the tab list turns out unchanged. A new genre list reruns the
    // category effects.
    genres.value = genreNames
    val seenLangs = HashSet<String>()
    val langItems: Iterable<Map<String, Any?>> = JsonValue.list(map.get("langs"))
    val langTabs = ArrayList<HomeTab>()
    for (langItem in langItems) {
        val str = JsonValue.text(langItem["cate_name"] ?: langItem.get("title"))
        val trimmed = str.trim()
        // The trimmed text becomes the tab title and the raw text becomes its value. The value is
        // the key for requests and maps, and duplicates are checked on that raw value.
        if (trimmed.isNotEmpty() && HomeTab.isHomeTabLang(trimmed) && seenLangs.add(str)) {
            langTabs.add(HomeTab(trimmed, str))
        }
    }
    // The recommend tab always comes first, ahead of the language tabs.
    val withRecommend = listOf(HomeTab.recommend) + langTabs
    // An identical list returns without any write, so the selection and the cache stay as they
    // are.
    if (withRecommend == tabs.value) return
    // keep the previously selected tab selected after the reload
    val tabValue = visibleTabs.getOrNull(tabIndex.intValue)?.value ?: ""
    tabs.value = withRecommend
    HomeTab.cached = withRecommend
    // The index is looked up in the newly filtered list, and a value not found (-1) becomes 0. For
    // example, with "b" selected and new visible tabs [recommend, a, c, b], the index becomes 3.
    tabIndex.intValue = withRecommend.filter { AppConfig.show(it.regionKey) }
            .indexOfFirst { it.value == tabValue }
        .coerceAtLeast(0)
}

/**
 * Loads the home sections and starts the shelf feeds. loading is true for the whole call,
 * including the three shelf loads, because coroutineScope waits for its launched children. Any
 * failure except cancellation ends in error.value.
 */
internal suspend fun loadHome(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<Pair<String, String>>>,
    sections: MutableState<List<MovieSection>>,
    banners: MutableState<Map<Int, List<MovieBanner>>>,
    shortDramaFeed: MovieFeed,
    cartoonFeed: MovieFeed,
    cartoonCategory: String,
    shortGridFeed: MovieFeed
) {
    loading.value = true
    error.value = null
    try {
        coroutineScope {
            // Banners start before the home request, so the two run concurrently.
            val bannersDeferred = async { loadBanners() }
            val root = JsonValue.obj(MovieApi.request("index/home"))
            // Pairs of (title, mov_lang), read from either key spelling. Items missing either
            // value are dropped.
            categories.value =
                JsonValue.list(root["category"]).mapNotNull { item ->
                    val name = JsonValue.text(item["title"] ?: item["name"])
                    val params = JsonValue.obj(item["parameters"] ?: item["params"])
                    val id = JsonValue.text(params["mov_lang"] ?: item["mov_lang"])
                    if (name.isBlank() || id.isBlank()) null else name to id
                }
            // The hero "video" list is used only to remove duplicates from the sections below.
            val hero = JsonValue.movies(root["video"])
            val heroIds = hero.map { it.id }.toSet()
            val sectionTitles = listOf(
                "recommend" to tr("تەۋسىيە كىنولار"),
                "update" to tr("ئەڭ يېڭى"),
                "kino" to tr("كىنو"),
                "qisim" to tr("قىسىملىق"),
                "karton" to tr("كارتون")
            )
            // Movies already shown in the hero list are skipped, except in the "update" section
            sections.value =
                sectionTitles.mapNotNull { (key, name) ->
                    JsonValue.movies(root[key])
                        .filter { key == "update" || it.id !in heroIds }
                        .takeIf { it.isNotEmpty() }
                        ?.let { MovieSection(key, name, it) }
                }
            // A null banner result keeps the banners already shown.
            bannersDeferred.await()?.let { banners.value = it }
            launch { loadShortDramas(shortDramaFeed) }
            // The cartoon code comes from the categories just loaded, with cartoonCategory as the
            // fallback.
            launch { loadCartoons(cartoonFeed, cartoonCode(categories.value, cartoonCategory)) }
            launch { loadShortGrid(shortGridFeed) }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not reported as an error.
        throw cancelled
    } catch (failed: Exception) {
        // A failure without a message leaves error null.
        error.value = failed.message
    } finally {
        // Runs on success, on error and on cancellation alike.
        loading.value = false
    }
}

/**
 * Loads the category of the currently selected tab. An index outside tabs returns without loading
 * anything.
 */
internal suspend fun loadCategory(
    tabs: List<HomeTab>,
    selectedTab: MutableIntState,
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    genres: MutableState<List<String>>,
    categoryFeeds: MutableMap<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
) {
    val lang = tabs.getOrNull(selectedTab.intValue)?.value ?: return
    loadCategoryFor(genresByTab, loadedTabs, genres, categoryFeeds, latestMovies, lang)
}

/**
 * Loads one tab's category content in parallel: the latest list, one grid per genre, and the first
 * feed page. Results are written only after all of them finish. An empty lang (the recommend tab)
 * returns at once.
 */
internal suspend fun loadCategoryFor(
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    genres: MutableState<List<String>>,
    categoryFeeds: MutableMap<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
    lang: String,
) {
    if (lang.isEmpty()) return
    // If any child throws, coroutineScope throws and nothing below is written, so readyTabs is not
    // updated.
    coroutineScope {
        val latestDeferred = async { loadCategoryList(lang) }
        val rowsDeferred = genres.value.map { genre ->
            async { loadCategoryGrid(genre, lang) }
        }
        val feedsDeferred = async { loadCategoryFeed(lang, categoryFeeds) }
        val latest = latestDeferred.await()
        // Rows shown before, keyed by genre, used as the fallback for a genre whose load fails.
        val prev = genresByTab[lang].orEmpty().toMap()
        // Rows keep the order of the genre list because the deferreds are awaited in that order.
        val fresh = buildList {
            rowsDeferred.forEach { deferred ->
                val (genre, items) = deferred.await()
                // A failed load keeps the row shown before; an empty result drops it.
                val kept = when {
                    // For example, if "a" had rows before and now returns null, its old rows stay.
                    // If it now returns an empty list, "a" is dropped.
                    items == null -> prev[genre]?.let { genre to it }
                    items.isNotEmpty() -> genre to items
                    else -> null
                }
                if (kept != null) add(kept)
            }
        }
        // The feed is awaited before the tab is marked ready, so the grid does not appear empty
        // first.
        feedsDeferred.await()
        // A null latest result keeps the previous latest row.
        if (latest != null) latestMovies[lang] = latest
        genresByTab[lang] = fresh
        // The tab is marked ready only once. Later reloads leave it ready and just replace its
        // rows.
        if (lang !in loadedTabs) loadedTabs.add(lang)
    }
}

/**
 * Starts loadCategory on scope for the tab at selectedTab and returns without waiting for it.
 */
private fun launchCategoryLoad(
    scope: CoroutineScope,
    orderReady: Boolean,
    feed: MovieFeed,
    loading: MutableState<*>,
    tabs: List<HomeTab>,
    moviesLoaded: MutableState<*>,
    movies: MutableState<*>,
    selectedTab: MutableIntState,
    trendingItems: MutableState<*>,
    brandItems: MutableState<*>,
    themedItems: MutableState<*>,
    animeItems: MutableState<*>,
    iqiyi: MutableState<*>,
    trending: MovieFeed,
    brands: MovieFeed,
    themedBrandLabel: String,
    anime: MovieFeed,
    genres: MutableState<List<String>>,
    genresByTab: SnapshotStateMap<String, List<Pair<String, List<Movie>>>>,
    loadedTabs: SnapshotStateList<String>,
    categoryFeeds: MutableMap<String, MovieFeed>,
    latestMovies: SnapshotStateMap<String, List<Movie>>,
) {
    scope.launch {
        loadCategory(
            tabs,
            selectedTab,
            genresByTab,
            loadedTabs,
            genres,
            categoryFeeds,
            latestMovies,
        )
    }
}

// Gap under the list's last row, inside the tab bar padding.
private val HomeNavBottomPadding = 16.dp

// Shelves placed after the home section [shelfSectionId]: actors, collections, short dramas, short
// films and cartoons, each only once it has content (actors and collections also behind their
// server flags).
@Composable
private fun extraShelves(
    actors: List<Actor>,
    collections: List<MovieCollection>,
    shortDramas: MovieFeed,
    shortFilms: MovieFeed,
    cartoons: MovieFeed,
    cartoonLang: String,
) {
    // Each shelf is spaced 22dp from the next, with 22dp below the last one.
    Column(Modifier.padding(bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        if (actors.isNotEmpty()) HomeActorShelf(actors)
        // Collections also need the "collections" config flag, in addition to being non-empty.
        if (collections.isNotEmpty() && AppConfig.show("collections")) HomeCollectionShelf(collections)
        if (shortDramas.movies.isNotEmpty()) BoxWithConstraints(Modifier.padding(horizontal = 12.dp)) {
            HomeShortDramaContent(RoundedCornerShape(22.dp), Cinema.colors, shortDramas.movies)
        }
        if (shortFilms.movies.isNotEmpty()) HomeCartoonShelf(tr("قىسقا فىلىملەر"), shortFilms.movies, "", "2")
        if (cartoons.movies.isNotEmpty()) HomeCartoonShelf(tr("كارتون فىلىملەر"), cartoons.movies, cartoonLang)
    }
}

/**
 * Emits every list item for both tab kinds into lazyColumn. Recommend tab: banner, shortcuts, ad,
 * showcase, state, sections with shelves, and the all-movies grid. Category tab: latest, genre
 * rows, header, a grid in rows of three, state and footer. Most items use fixed or id-based keys
 * so LazyColumn can keep their state.
 */
private fun homeListContent(
    banners: List<MovieBanner>,
    bannerGroups: List<List<MovieBanner>>,
    showAd: Boolean,
    adUnit: String,
    modifier: Modifier,
    showSections: Boolean,
    recommended: List<Movie>,
    sections: List<MovieSection>,
    sectionsState: MutableState<List<MovieSection>>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    shelfSectionId: String?,
    cartoonLang: String,
    actors: List<Actor>,
    collections: List<MovieCollection>,
    shortDramaFeed: MovieFeed,
    shortFilmFeed: MovieFeed,
    cartoonFeed: MovieFeed,
    allFeed: MovieFeed,
    scope: CoroutineScope,
    colors: CinemaColors,
    tabs: List<HomeTab>,
    tabIndex: MutableIntState,
    readyTabs: SnapshotStateList<String>,
    latestMovies: List<Movie>,
    groups: List<Pair<String, List<Movie>>>,
    categoryFeed: MovieFeed,
    onRetryHome: () -> Unit,
    onRetryCategory: () -> Unit,
    lazyColumn: LazyListScope,
) {
                        // Only one banner item is emitted. All banner groups are stacked inside
                        // it.
                        if (banners.isNotEmpty()) lazyColumn.item("banner") {
                            val bannerIds = banners.map { it.id }
                            Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                                // Every banner group stays composed; only the current one is drawn on top and visible.
                                bannerGroups.forEach { group ->
                                    val groupIds = group.map { it.id }
                                    key(groupIds) {
                                        val showing = groupIds == bannerIds
                                        // Hidden groups get alpha 0 and a lower z-index but remain
                                        // composed, so switching tabs does not recreate a banner.
                                        // key(groupIds) ties each composition to its id list.
                                        HomeBanner(group, Modifier.zIndex(if (showing) 1f else 0f).graphicsLayer { alpha = if (showing) 1f else 0f })
                                    }
                                }
                            }
                        }
                        // The shortcuts sit closer to the top when there is no banner above them.
                        lazyColumn.item("shortcuts") { HomeShortcuts(Modifier.padding(top = if (banners.isEmpty()) 8.dp else 18.dp)) }
                        if (showAd) lazyColumn.homeScreenAdItem(adUnit, modifier)
                        if (showSections) {
                            if (recommended.isNotEmpty()) lazyColumn.homeScreenShowcaseItem(recommended, modifier)
                            // The state item shows while no section has loaded or after an error.
                            // Its retry reloads the home content.
                            if (sectionsState.value.isEmpty() || errorState.value != null) {
                                lazyColumn.homeScreenLoadingItem(modifier, loadingState, errorState, sectionsState, onRetryHome)
                            }
                            sections.forEach { section ->
                                lazyColumn.item("sec-${section.id}") {
                                    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                        // The click lambda is remembered per section and
                                        // cartoonLang, so a new lambda is created only when those
                                        // change.
                                        HomeSectionHeader(title = section.title, onViewAll = remember(section, cartoonLang) {
                                            {
                                                Nav.push {
                                                    // Opens BrowseScreen filtered by the mov_lang that
                                                    // sectionLang gives for this section.
                                                    BrowseScreen(mapOf("mov_lang" to sectionLang(section.id, cartoonLang)))
                                                }
                                            }
                                        })
                                        // Each section shows at most sectionLimit(section.id)
                                        // movies.
                                        MovieGridRows(section.movies.take(sectionLimit(section.id)), spacing = 6.dp, verticalSpacing = 12.dp)
                                    }
                                }
                                // The shelves follow the chosen section. Because shelfSectionId
                                // comes from these same sections, this matches at most once.
                                if (section.id == shelfSectionId) {
                                    lazyColumn.item("shelves") {
                                        Column {
                                            extraShelves(actors, collections, shortDramaFeed, shortFilmFeed, cartoonFeed, cartoonLang)
                                        }
                                    }
                                }
                            }
                            // && binds tighter than ||, so this reads as (loaded and no visible
                            // sections) or (nothing loaded). In both cases no section matched
                            // shelfSectionId, so the shelves item and this item never appear
                            // together.
                            if (sectionsState.value.isNotEmpty() && sections.isEmpty() || sectionsState.value.isEmpty()) lazyColumn.item("shelves-alone") {
                                Column {
                                    extraShelves(actors, collections, shortDramaFeed, shortFilmFeed, cartoonFeed, cartoonLang)
                                }
                            }
                            if (sectionsState.value.isNotEmpty()) {
                                // Ids already shown in the sections other than "karton", each cut
                                // to its section limit, are collected for removing duplicates.
                                val all = sectionsState.value.filter { it.id != "karton" }.flatMap { it.movies.take(sectionLimit(it.id)) }
                                val allIds = all.map { it.id }.toSet()
                                lazyColumn.item("all-title") {
                                    HomeSectionHeader(tr("بارلىق فىلىملەر"), modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp))
                                }
                                // Movies already shown in a section are left out of the full list.
                                val rest = allFeed.movies.filterNot { it.id in allIds }
                                // Rows of three. Each key joins the row index and the id of its
                                // first movie, and chunked never yields an empty row.
                                rest.chunked(3).forEachIndexed { index, row ->
                                    lazyColumn.item("all-$index-${row.first().id}") {
                                        MovieGridRows(row, spacing = 6.dp, verticalSpacing = 12.dp, modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp))
                                    }
                                }
                                // Footer: a retry link when the feed has an error, an end note
                                // after a page has loaded and no more remain, and otherwise
                                // AutoLoadMore, which asks for the next page.
                                lazyColumn.item("all-foot") { Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) { if (allFeed.error != null) Text(tr("قايتا سىناش"), color = colors.link, fontSize = IosText.caption, fontWeight = FontWeight.Bold, modifier = Modifier.tap { scope.launch { loadFeedPageFirst(allFeed) } }) else if (allFeed.page > 0 && !allFeed.hasMore) EndNote() else AutoLoadMore(allFeed.loading) { scope.launch { loadFeedPageSecond(allFeed) } } } }
                            }
                        } else {
                            // Direct indexing is in range because HomeScreen clamps selected
                            // before this runs.
                            val categoryCode = tabs[tabIndex.intValue].value
                            // Until the tab's value is in readyTabs, all category content is
                            // hidden and only the state item shows, as loading and empty.
                            val categoryReady = categoryCode in readyTabs
                            if (categoryReady && latestMovies.isNotEmpty()) lazyColumn.item("latest") {
                                Spacer(Modifier.height(10.dp))
                                // The latest row shows up to nine movies. Genre rows below show up
                                // to six.
                                CategorySection(tr("ئەڭ يېڭى"), latestMovies, 9, categoryCode, "")
                            }
                            if (categoryReady) groups.forEach { (title, movies) ->
                                lazyColumn.item("g-$title") {
                                    Spacer(Modifier.height(10.dp))
                                    // The title is trimmed for display. The raw title is passed on
                                    // and is also used in the item key.
                                    CategorySection(title.trim(), movies, 6, categoryCode, title)
                                }
                            }
                            // The "all movies" header appears only when some row above it is
                            // shown.
                            if (categoryReady && (latestMovies.isNotEmpty() || groups.isNotEmpty())) lazyColumn.item("c-title") {
                                HomeSectionHeader(tr("بارلىق فىلىملەر"), modifier.padding(horizontal = 12.dp).padding(bottom = 20.dp))
                            }
                            // The category grid uses rows of three, drawn at 0.77 scale with a 1.1
                            // aspect ratio.
                            if (categoryReady) categoryFeed.movies.chunked(3).forEachIndexed { i, row ->
                                lazyColumn.item("c-$i-${row.first().id}") {
                                    MovieGridRows(row, spacing = 9.4.dp, verticalSpacing = 24.2.dp, scale = 0.77f, modifier = Modifier.padding(horizontal = 10.dp).padding(bottom = 24.2.dp), aspectRatio = 1.1f)
                                }
                            }
                            // Before the tab is ready this item shows as loading and empty.
                            // Afterwards it shows only while the feed has no movies, with retry
                            // wired to onRetryCategory.
                            if (!categoryReady || categoryFeed.movies.isEmpty()) lazyColumn.item("c-state") {
                                LoadingState(!categoryReady || categoryFeed.loading, categoryFeed.error, !categoryReady || categoryFeed.movies.isEmpty(), onRetry = onRetryCategory)
                            }
                            // Shown after the first page. With no more pages and nothing loading
                            // it shows an end note, and only when movies exist. Otherwise
                            // AutoLoadMore fetches the next page.
                            if (categoryReady && categoryFeed.page > 0) lazyColumn.item("c-foot") { Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) { if (!categoryFeed.hasMore && !categoryFeed.loading) { if (categoryFeed.movies.isNotEmpty()) EndNote() } else AutoLoadMore(categoryFeed.loading) { scope.launch { homeScreenCategoryMore(categoryFeed) } } } }
                        }
                        // Last item of both tab kinds.
                        lazyColumn.item("bottom") { Spacer(Modifier.height(HomeNavBottomPadding)) }
}

// Item bodies of the home list: an ad strip, a recommendation showcase, and a loading panel
// whose retry action launches a refresh of the home feeds.
private fun LazyListScope.homeScreenAdItem(adSlot: String, modifier: Modifier) {
    // Unkeyed item, so LazyColumn keys it by position.
    item {
        AdStrip(
            slot = adSlot,
            modifier = modifier
                .padding(horizontal = 12.dp),
        )
    }
}

private fun LazyListScope.homeScreenShowcaseItem(movies: List<Movie>, modifier: Modifier) {
    item { HomeRecommendShowcase(movies, modifier = modifier.padding(horizontal = 12.dp)) }
}

/**
 * Keyed "state". It reads the three states directly, so it recomposes as they change.
 */
private fun LazyListScope.homeScreenLoadingItem(modifier: Modifier, loading: MutableState<Boolean>, error: MutableState<String?>, sections: MutableState<List<MovieSection>>, onRetry: () -> Unit) {
    item("state") {
        LoadingState(
            loading = loading.value,
            error = error.value,
            empty = sections.value.isEmpty(),
            modifier = modifier,
            onRetry = onRetry,
        )
    }
}

/** Starts [refresh] on [scope]; each retry starts a separate refresh, and nothing here cancels one still running. */
private fun homeScreenRetry(scope: CoroutineScope, refresh: suspend () -> Unit) {
    scope.launch { refresh() }
}

/** Tap on a category cell; ignored while [disabled]. */
private fun selectCategoryUnlessDisabled(disabled: Boolean, onSelect: (Int) -> Unit, index: Int) {
    if (!disabled) {
        onSelect(index)
    }
}

/**
 * Lays out the tab bar. It computes the cell width, the hovered cell, the pill's target offset and
 * two springs, then passes all of them to GlassCategoryIndicator.
 */
@Composable
private fun BoxWithConstraintsScope.HomeGlassCategoriesContent(
    categories: List<String>,
    selectedIndex: Int,
    barHeight: Dp,
    selectedColor: Color,
    colors: CinemaColors,
    onSelect: (Int) -> Unit,
    fontSize: Float,
    selected: Boolean,
    enabled: Boolean,
    tintA: Color,
    tintB: Color,
) {
    val gap = 2.7f.dp
    // Floored at 1 so an empty category list does not divide by zero below.
    val count = categories.size.coerceAtLeast(1)
    // Cells split the bar evenly inside a small inset on both ends.
    val slot = (maxWidth - gap * 2f) / count
    val view = LocalView.current
    val density = LocalDensity.current
    val barWidth = maxWidth
    // Finger position (px) while dragging across the bar, null when idle.
    val dragX = remember { mutableStateOf<Float?>(null) }
    val lensActive = remember { mutableStateOf(false) }
    // Cell under a finger pressing the bar, null when idle.
    val touchedIndex = remember { mutableStateOf<Int?>(null) }
    val hoveredIndex = dragX.value?.let { x -> glassCategoryIndexAt(density, gap, slot, count, x) }
    // Cells run right to left, so index 0 sits at the far end.
    var pillTarget = if (selectedIndex in categories.indices) gap + slot * (count - 1 - selectedIndex) else (-1000).dp
    // While dragging, the pill is centred on the finger and clamped to lie fully inside the bar's
    // inset.
    val dragPill = dragX.value?.let { x ->
        (with(density) { x.toDp() } - slot / 2f).coerceIn(gap, barWidth - gap - slot)
    }
    if (dragPill != null) {
        pillTarget = dragPill
    }
    // The pill follows the finger tightly while dragging and settles softly otherwise.
    val pillOffset = animateDpAsState(
        targetValue = pillTarget,
        animationSpec = spring(
            dampingRatio = if (dragPill != null) 0.8f else 0.72f,
            stiffness = if (dragPill != null) 2200f else 320f,
        ),
        label = "pill",
    )
    // Runs from 0 to 1 while the bar is pressed. It drives the indicator's scale, colour, shadow
    // and rim, and with damping below 1 it may briefly overshoot.
    val lensProgress = animateFloatAsState(
        targetValue = if (lensActive.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 520f),
        label = "pillLens",
    )
    Ltr {
        // lensActive becomes the indicator's pressed state. A hovered cell from a drag takes
        // precedence over the touched cell.
        GlassCategoryIndicator(
            selectedIndex, categories, gap, slot, barHeight, lensProgress, selectedColor, colors,
            density, count, view, onSelect, lensActive, pillOffset, hoveredIndex ?: touchedIndex.value, fontSize, selected,
            enabled, tintA, tintB, touchedIndex,
        )
    }
}

/** Maps a horizontal pixel position on the bar to the category index under it. */
internal fun glassCategoryIndexAt(density: Density, gap: Dp, slot: Dp, count: Int, x: Float): Int {
    // For example, with gap 2.7dp, slot 98.2dp and count 3, x at 150dp gives raw 1 and index 1,
    // while x at 10dp gives raw 0 and index 2. Positions before the gap or past the end are
    // clamped by coerceIn.
    val raw = ((with(density) { x.toDp() } - gap) / slot).toInt()
    val last = count - 1
    // Mirrors the index because cells count from the right.
    return last - raw.coerceIn(0, last)
}

/*
 * Content of the glass category bar: a pill-shaped indicator behind the selected
 * category, a row of titles, and a touch layer on top that handles selection.
 */
@Composable
private fun GlassCategoryIndicator(
    selectedIndex: Int,
    items: List<String>,
    indicatorPadding: Dp,
    itemWidth: Dp,
    containerHeight: Dp,
    pressProgress: State<Float>,
    indicatorColor: Color,
    colors: CinemaColors,
    density: Density,
    itemCount: Int,
    view: View,
    onSelect: (Int) -> Unit,
    isPressed: MutableState<Boolean>,
    indicatorOffset: State<Dp>,
    touchedIndex: Int?,
    fontSize: Float,
    useNormalWeight: Boolean,
    useBlackWeight: Boolean,
    selectedTextColor: Color,
    textColor: Color,
    touchedIndexState: MutableState<Int?>
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The indicator is drawn for a valid selection, and also while pressed, even when nothing
        // is selected.
        if (selectedIndex in items.indices || isPressed.value) {
            Box(
                modifier = Modifier
                    .offset(indicatorOffset.value, indicatorPadding)
                    .width(itemWidth)
                    .height(containerHeight - indicatorPadding * 2)
                    .graphicsLayer {
                        // At full press the indicator grows 12% wider and 30% taller around its
                        // centre.
                        scaleX = pressProgress.value * 0.12f + 1f
                        scaleY = pressProgress.value * 0.3f + 1f
                    }
                    .drawBehind {
                        // Soft shadow under the indicator while it is pressed.
                        if (pressProgress.value > 0.01f) {
                            // The shadow is offset 2.5dp downward and fades in with the press.
                            drawRoundRect(
                                color = Color.Black.copy(alpha = pressProgress.value * 0.06f),
                                topLeft = Offset(0f, 2.5.dp.toPx()),
                                size = size,
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                        }
                    }
                    .clip(CircleShape)
                    .background(
                        lerp(
                            indicatorColor,
                            Color.White.copy(alpha = if (colors.dark) 0.18f else 0.6f),
                            pressProgress.value
                        )
                    )
                    .drawWithContent {
                        // The content is drawn first so the rim stroke lands on top of the fill.
                        drawContent()
                        // Glass rim drawn on top while pressed.
                        if (pressProgress.value > 0.01f) {
                            drawRoundRect(
                                brush = Brush.verticalGradient(
                                    listOf(
                                        Color.White.copy(alpha = pressProgress.value * 0.95f),
                                        Color.White.copy(alpha = pressProgress.value * 0.25f)
                                    )
                                ),
                                cornerRadius = CornerRadius(size.height / 2f),
                                style = Stroke(width = 1.2.dp.toPx())
                            )
                        }
                    }
            )
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = indicatorPadding)
        ) {
            // Iterating from the last index places item 0 in the rightmost cell, matching the pill
            // offsets and indexAt.
            for (index in items.lastIndex downTo 0) {
                // While a cell is pressed, that cell takes the selected text colour instead of the
                // selected tab.
                val isSelected = if (touchedIndex != null) index == touchedIndex else index == selectedIndex
                val titleScale by animateFloatAsState(
                    targetValue = if (isPressed.value && touchedIndex != null && touchedIndex == index) 1.14f else 1f,
                    animationSpec = spring(dampingRatio = 0.8f, stiffness = 580f),
                    label = "titleGrow"
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = items[index],
                        modifier = Modifier.graphicsLayer {
                            scaleX = titleScale
                            scaleY = titleScale
                        },
                        color = if (isSelected) selectedTextColor else textColor,
                        fontSize = fontSize.sp,
                        fontWeight = if (useNormalWeight) {
                            FontWeight.Normal
                        } else if (useBlackWeight) {
                            FontWeight.Black
                        } else {
                            FontWeight.Bold
                        },
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
        // A transparent layer above the pill and titles receives all taps. The pointerInput keys
        // restart gesture handling when the items, the selection or the geometry change.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(items, selectedIndex, itemWidth, indicatorPadding) {
                    val itemWidthPx = with(density) { itemWidth.toPx() }
                    val paddingPx = with(density) { indicatorPadding.toPx() }
                    // Titles run last to first, so the cell counted from the left is mirrored.
                    fun indexAt(x: Float): Int = (itemCount - 1).coerceAtLeast(0) -
                        ((x - paddingPx) / itemWidthPx).toInt().coerceIn(0, (itemCount - 1).coerceAtLeast(0))
                    // A press records the cell under the finger and waits. Selection fires only
                    // when the gesture ends as a release rather than a cancel, and only when the
                    // cell differs from the current selection.
                    detectTapGestures(
                        onPress = { position ->
                            isPressed.value = true
                            touchedIndexState.value = indexAt(position.x)
                            val released = tryAwaitRelease()
                            isPressed.value = false
                            val target = touchedIndexState.value
                            touchedIndexState.value = null
                            if (released && target != null && target != selectedIndex) {
                                // Haptic tick on an actual tab change only.
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelect(target)
                            }
                        }
                    )
                }
        )
    }
}

/**
 * Adds only a minimum height of 36dp to the modifier chain.
 */
internal fun Modifier.wrapCenter(): Modifier = then(Modifier.heightIn(min = 36.dp))

// Row of up to four shortcut tiles; unused slots are filled with spacers.
@Composable
fun HomeShortcuts(modifier: Modifier = Modifier, collectionInsteadOfToday: Boolean = false) {
    val colors = Cinema.colors
    // Starts at 0 and fetches the count of today's updates. Any failure leaves it at 0.
    val todayCount = produceState(0) {
        // The date is formatted in the device's default time zone. The US locale keeps the digits
        // ASCII.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        value = runCatching {
            val update = MovieApi.request("index/update", mapOf("page" to "1", "page_size" to "1", "date" to date))
            // A page size of 1 is enough because only pagination.total is read.
            JsonValue.int(JsonValue.obj(JsonValue.obj(update).get("pagination"))["total"]) ?: 0
        }.getOrDefault(0)
    }
    data class Shortcut(
        val title: String,
        val icon: Int,
        val today: Boolean = false,
        val open: () -> Unit
    )
    val items = buildList {
        /**
         * Each shortcut depends on its config flag, and the order is fixed: all, today or
         * collection, actors, free.
         */
        if (AppConfig.show("home_all")) add(Shortcut(tr("بارلىق"), R.drawable.shortcut_all) { Nav.push(browseScreenLambda) })
        /**
         * When collectionInsteadOfToday is set, the slot needs both flags and opens the collection
         * list. Otherwise it is the today shortcut, which carries the count badge.
         */
        if (AppConfig.show("home_today") && (!collectionInsteadOfToday || AppConfig.show("collections")))
            if (collectionInsteadOfToday) add(Shortcut(tr("توپلام"), R.drawable.shortcut_collection) { Nav.push(collectionListScreenLambda) })
            else add(Shortcut(tr("بۈگۈن"), R.drawable.shortcut_collection, true) { Nav.push(todayUpdatesLambda) })
        if (AppConfig.show("home_actors")) add(Shortcut(tr("ئارتىس"), R.drawable.shortcut_actors) { Nav.push(actorListLambda) })
        if (AppConfig.show("home_free")) add(Shortcut(tr("ھەقسىز"), R.drawable.shortcut_free) { Nav.push(freeMovieListLambda) })
    }
    // With no enabled shortcut, nothing is drawn and no space is taken.
    if (items.isEmpty()) return
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tile has weight 1, so it takes an equal share of the row.
        for (item in items) Column(
            Modifier
                .weight(1f)
                .tap(item.open), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (item.today) Box(Modifier.size(57.2.dp), contentAlignment = Alignment.TopStart) {
                TodayShortcutIcon(57.2.dp)
                // The badge appears only for a positive count and sits 6dp outside the icon's
                // top-right corner.
                if (todayCount.value > 0) Ltr {
                    Text(
                        todayCount.value.toString(),
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 6.dp, y = (-6).dp)
                            .background(Color.Red, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = IosText.caption * 0.75f,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else Image(
                painterResource(item.icon),
                null,
                Modifier.size(57.2.dp),
                contentScale = ContentScale.Fit
            )
            Text(item.title, color = colors.foreground, fontSize = IosText.caption * 1.1f, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
        }
        // At most four shortcuts can be added, so the repeat count is never negative. For example,
        // two tiles get two spacers and keep a quarter width each.
        repeat(4 - items.size) { Spacer(Modifier.weight(1f)) }
    }
}

// Count badge pinned to the top right corner of a home shortcut.
@Composable
private fun BoxScope.HomeShortcutsBadge(count: Int) {
    // Absolute alignment and offset keep the badge at the top right even in right-to-left layouts.
    CountBadge(
        count = count,
        modifier = androidx.compose.ui.Modifier
            .align(AbsoluteAlignment.TopRight)
            .absoluteOffset(x = 7.dp, y = (-7).dp)
    )
}

/**
 * Draws a calendar-style icon at the given size, with the number from todayNumber centred on a
 * white sheet below a green bar.
 */
@Composable
fun TodayShortcutIcon(size: Dp) {
    val today = todayNumber()
    val topBar = Color(0xFF1A8C66)
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()

    Canvas(modifier = Modifier.size(size)) {
        // Background gradient
        val w = this.size.width
        // The corner radius is 24% of the width. The same value also sets the spacing of the
        // rings.
        val radius = w * 0.24f
        val bgBrush = Brush.verticalGradient(
            colors = listOf(Color(0xFF66DEB0), Color(0xFF29AB7D))
        )
        drawRoundRect(
            brush = bgBrush,
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius)
        )

        // Sheet
        val pad = (w - w * 0.62f) / 2f
        // The sheet is 62% of the width and centred. For example, with w = 100px, the padding is
        // 19px per side, the sheet is 62px and the bar is 17px tall.
        val sheetW = w * 0.62f
        val barH = w * 0.17f
        val sheetCorner = w * 0.11f
        // The shadow is the same sheet shape shifted 1.5dp down.
        val shadowOff = 1.5f * density
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.1f),
            topLeft = androidx.compose.ui.geometry.Offset(pad, pad + shadowOff),
            size = androidx.compose.ui.geometry.Size(sheetW, sheetW),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(sheetCorner)
        )
        // Clipping to the rounded sheet gives the top bar the sheet's rounded top corners.
        val path = androidx.compose.ui.graphics.Path()
        path.addRoundRect(androidx.compose.ui.geometry.RoundRect(
            left = pad,
            top = pad,
            right = pad + sheetW,
            bottom = pad + sheetW,
            radiusX = sheetCorner,
            radiusY = sheetCorner
        ))
        clipPath(path) {
            drawRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(pad, pad), size = androidx.compose.ui.geometry.Size(sheetW, sheetW))
            drawRect(topBar, topLeft = androidx.compose.ui.geometry.Offset(pad, pad), size = androidx.compose.ui.geometry.Size(sheetW, barH))
        }

        // Day number centred below the bar
        val numSp = (w * 0.36f) / density / fontScale
        // The size is converted from pixels back to sp by dividing by density and fontScale, so
        // the number stays at 36% of the width at any font scale.
        val numStyle = androidx.compose.ui.text.TextStyle(
            color = topBar,
            fontSize = numSp.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Default
        )
        val layout = measurer.measure(today.toString(), numStyle)
        // Centred horizontally. Vertically it is centred in the space between the bar's bottom and
        // the sheet's bottom, which is (sheetW - barH - height) / 2 below the bar.
        val tX = (w - layout.size.width) / 2f
        val tY = pad + barH + (pad + sheetW - pad - barH - layout.size.height) / 2f
        drawText(layout, topLeft = androidx.compose.ui.geometry.Offset(tX, tY))

        // Rings
        val ringW = w * 0.055f
        val ringH = w * 0.12f
        val rTop = pad - w * 0.045f
        // Two rings sit symmetrically about the centre, half a corner radius apart from it, and
        // start 4.5% of the width above the sheet top.
        listOf(w / 2f - radius / 2f - ringW, w / 2f + radius / 2f).forEach { x ->
            drawRoundRect(Color.White, topLeft = androidx.compose.ui.geometry.Offset(x, rTop), size = androidx.compose.ui.geometry.Size(ringW, ringH), cornerRadius = androidx.compose.ui.geometry.CornerRadius(ringW / 2f))
            // A thin outline in the bar colour, drawn over each white ring.
            drawRoundRect(topBar, topLeft = androidx.compose.ui.geometry.Offset(x, rTop), size = androidx.compose.ui.geometry.Size(ringW, ringH), cornerRadius = androidx.compose.ui.geometry.CornerRadius(ringW / 2f), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 0.8f * density))
        }
    }
}

/**
 * A red pill at least 18dp in both directions, with a border in the background colour. Counts
 * above 99 show as "99+".
 */
@Composable
fun CountBadge(count: Int, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .heightIn(min = 18.dp)
            .widthIn(min = 18.dp)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(color = Color(0xFFFF3B30))
            .border(width = 1.5.dp, color = Cinema.colors.background, shape = androidx.compose.foundation.shape.CircleShape)
            .padding(horizontal = 5.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        androidx.compose.material3.Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            maxLines = 1,
            style = TextStyle(fontFamily = androidx.compose.ui.text.font.FontFamily.Default)
        )
    }
}
