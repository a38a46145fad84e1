/*
 * Each page keeps its state in remembered holders and uses a suspend loader that fetches one page.
 * The loader merges that page into the existing list by id and sets hasMore from the response's
 * pagination object, or from the root when that object is empty. Chip filters are keys of a
 * LaunchedEffect, so changing one reloads from page 1. The grids end in pagingFooter, which shows
 * the load state and asks for the next page while one remains. The loaders skip overlapping calls
 * through their loading flag. The actor and today loaders also drop late responses: one compares a
 * snapshot of the filters, the other a ticket number. Browse and free lists leave their paging to
 * MovieFeed.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.FilterGroup
import cn.ixvalia.nikap.core.FilterOption
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.MovieCard
import cn.ixvalia.nikap.ui.MovieTitle
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// The secondary list pages reached from the home shortcuts, shelves and search: browse with
// filters, actors and an actor's works, collections, today's updates and free movies.

/** A pushed page: [title] bar over [content]. */
@Composable
private fun ListPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The top bar stays fixed and the content fills the rest of the column beneath it.
    Column(Modifier.fillMaxSize().background(Cinema.colors.background)) {
        PageTopBar(title)
        content()
    }
}

/** A scrolling row of choice chips, [options] as (label, value); "بارلىق" (value "") comes first when [withAll]. */
@Composable
private fun ChoiceChips(options: List<Pair<String, String>>, selected: String, withAll: Boolean = true, onPick: (String) -> Unit) {
    val colors = Cinema.colors
    // The extra chip has the empty value, and callers treat "" as no filter: browse drops empty
    // values, and the actor list maps "" to a null region.
    val all = if (withAll) listOf(tr("بارلىق") to "") + options else options
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        all.forEach { (label, value) ->
            val on = value == selected
            Text(
                label,
                Modifier.clip(CircleShape).background(if (on) colors.accent else colors.ink.copy(alpha = 0.06f))
                    .tap { onPick(value) }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) colors.background else colors.foreground,
                fontSize = IosText.subheadline,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/** Footer of a paged grid: load state with retry, then the next page while there is one. */
private fun LazyGridScope.pagingFooter(loading: Boolean, error: String?, empty: Boolean, hasMore: Boolean, onRetry: () -> Unit, onMore: () -> Unit) {
    // Spans every column of the grid and uses the fixed key "foot", so each grid can hold only one
    // footer.
    item(key = "foot", span = { GridItemSpan(maxLineSpan) }) {
        Column {
            LoadingState(loading, error, empty, onRetry = onRetry)
            // Automatic loading stops after an error, so a failed page waits for the retry in
            // LoadingState instead of being requested again and again.
            if (hasMore && error == null) AutoLoadMore(loading, onMore)
        }
    }
}

/** The home tabs with a category value, as chips (label, mov_lang). */
private fun langChips(): List<Pair<String, String>> =
    HomeTab.cached.filter { it.value.isNotEmpty() }.map { tr(it.title) to it.value }

// ── Browse ─────────────────────────────────────────────────────────────

/** Filter rows from catalog/categories: languages (mov_lang) and genres (mov_cate); a failure sets [error]. */
internal suspend fun loadBrowseFilters(error: MutableState<String?>, groups: MutableState<List<FilterGroup>>) {
    try {
        // Expects an object whose "langs" and "genres" arrays become the two filter rows.
        val map = JsonValue.obj(MovieApi.request("catalog/categories"))
        // Takes cate_name and falls back to title, then drops blank names and duplicates; the raw
        // name stays the value and its translation is the label, so ["A", "A", ""] gives the
        // single option A.
        fun names(v: Any?) = JsonValue.list(v).map { JsonValue.text(it["cate_name"] ?: it["title"]).trim() }
            .filter { it.isNotEmpty() }.distinct().map { FilterOption(it, tr(it)) }
        // A row with no options is removed, so a response without genres shows only the language
        // row.
        groups.value = listOf(FilterGroup("mov_lang", names(map["langs"])), FilterGroup("mov_cate", names(map["genres"])))
            .filter { it.options.isNotEmpty() }
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    }
}

/** First page of the browse grid for the filters [key]; collections (index/groups) when [onlyCollections]. */
internal suspend fun loadBrowse(onlyCollections: Boolean, feed: MovieFeed, key: Map<String, String>) =
    feed.load(if (onlyCollections) "index/groups" else "catalog/lists", key)

/** All movies, narrowed by [preset] (e.g. mov_lang, mov_cate, type) and by the filter rows. */
@Composable
fun BrowseScreen(preset: Map<String, String> = emptyMap()) {
    val scope = rememberCoroutineScope()
    val feed = remember { MovieFeed() }
    val groups = remember { mutableStateOf<List<FilterGroup>>(emptyList()) }
    val filterError = remember { mutableStateOf<String?>(null) }
    // Seeded from preset only once; because the remember has no key, a later preset value is not
    // applied again.
    val picked = remember { mutableStateMapOf<String, String>().apply { putAll(preset) } }
    val grid = rememberLazyGridState()
    // The filter rows load once for the screen's lifetime.
    LaunchedEffect(Unit, block = rememberBrowseFiltersLoader(filterError, groups))
    // Empty values are dropped, so the all chip removes its key from the request. A map that is
    // rebuilt with equal contents does not restart the effect below.
    val params = picked.filterValues { it.isNotEmpty() }
    // Every change of filters reloads the first page and then scrolls the grid back to the top.
    LaunchedEffect(params) {
        browseLoad(false, feed, params)
        scrollGridToTop(grid)
    }
    ListPage(tr("بارلىق")) {
        LazyVerticalGrid(GridCells.Fixed(3), state = grid, contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            groups.value.forEach { g ->
                item(key = "f-" + g.id, span = { GridItemSpan(maxLineSpan) }) {
                    // A pick writes picked[g.id], which changes params and reruns the effect
                    // above.
                    ChoiceChips(g.options.map { it.label to it.value }, picked[g.id] ?: "") { picked[g.id] = it }
                }
            }
            val movies = feed.movies
            items(movies.size, { movies[it].id }) { PosterGridItemContent(movies)(this, it) }
            // Retry reloads the first page with the filters that are current when it is tapped.
            pagingFooter(feed.loading, feed.error, movies.isEmpty(), feed.hasMore,
                { scope.launch { browseLoad(false, feed, params) } }) { scope.launch(block = rememberBrowseFeedMoreAction(feed)) }
        }
    }
}

// ── Actors ─────────────────────────────────────────────────────────────

/** Opens an actor's works; the actor grid's tap. */
internal val openActorWorks: (Actor) -> Unit = { ActorWorksAction(it)() }

/**
 * Encodes a value for use inside the query strings built by hand below.
 */
private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/**
 * One page of public/artists for [query], [region] (null = all) and [sex] (0 = all); [reset]
 * starts again at page 1. Regions seen in the results fill [regions].
 */
internal suspend fun actorListScreenLoad(
    loading: MutableState<Boolean>, error: MutableState<String?>, page: MutableIntState, query: MutableState<String>,
    region: MutableState<String?>, sex: MutableIntState, actors: MutableState<List<Actor>>,
    regions: MutableState<List<String>>, hasMore: MutableState<Boolean>, reset: Boolean,
) {
    // A reset goes ahead even while a page is loading, so a filter change is never dropped; a
    // plain next-page call made during a load is ignored.
    if (loading.value && !reset) return
    val startRegion = region.value
    val startSex = sex.intValue
    // Compares only region and sex with the values at the start, not the search text; a search
    // with those unchanged still counts as current.
    fun current() = region.value == startRegion && sex.intValue == startSex
    loading.value = true
    error.value = null
    val next = if (reset) 1 else page.intValue + 1
    try {
        // Sex 0 sends an empty value, which the request treats as no filter.
        val sexParam = if (sex.intValue == 0) "" else sex.intValue.toString()
        val data = JsonValue.obj(Account.request("public/artists?page=$next&page_size=30&q=${enc(query.value.trim())}&region=${enc(region.value ?: "")}&sex=$sexParam"))
        // A stale response returns without writing any state, and the finally block then leaves
        // loading to the newer request.
        if (!current()) return
        val list = Actor.parse(data["items"])
        // HashSet.add returns false for an id that is already present, so actors already shown and
        // repeats within the page are skipped; with [1, 2] shown and a page of [2, 3, 3], only 3
        // is added.
        val ids = if (reset) HashSet() else actors.value.mapTo(HashSet()) { it.id }
        actors.value = (if (reset) emptyList() else actors.value) + list.filter { ids.add(it.id) }
        // Regions accumulate across pages and resets and are never cleared, so a chip stays after
        // a search whose results no longer include it.
        regions.value = (regions.value + list.map { it.region }).filter { it.isNotEmpty() }.distinct()
        page.intValue = next
        // A missing has_more counts as no further pages.
        hasMore.value = JsonValue.obj(data["pagination"]).ifEmpty { data }["has_more"]?.let(JsonValue::bool) ?: false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (current()) error.value = e.message
    } finally {
        if (current()) loading.value = false
    }
}

/** All actors: a name search, region chips and a grid of avatars; a tap opens the actor's works. */
@Composable
fun ActorListScreen() {
    val scope = rememberCoroutineScope()
    val colors = Cinema.colors
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val region = remember { mutableStateOf<String?>(null) }
    val sex = remember { mutableIntStateOf(0) }
    val actors = remember { mutableStateOf<List<Actor>>(emptyList()) }
    val regions = remember { mutableStateOf<List<String>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // The reload is keyed on this value, which changes only on the keyboard's search action, so
    // typing alone does not send requests.
    val submitted = remember { mutableStateOf("") }
    // Both are built from the same holders, so refresh and load-more act on one shared list, page
    // and loading flag.
    val refresh = ActorLoadRefresh(loading, error, page, query, region, sex, actors, regions, hasMore)
    val more = ActorLoadMore(loading, error, page, query, region, sex, actors, regions, hasMore)
    // The first composition loads page 1, and every search, region pick or sex change reloads it.
    LaunchedEffect(submitted.value, region.value, sex.intValue) { refresh(this) }
    ListPage(tr("ئارتىس")) {
        BasicTextField(
            query.value, { query.value = it },
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clip(RoundedCornerShape(12.dp))
                .background(colors.ink.copy(alpha = 0.06f)).padding(horizontal = 12.dp, vertical = 10.dp),
            singleLine = true,
            textStyle = TextStyle(color = colors.foreground, fontSize = IosText.subheadline),
            cursorBrush = SolidColor(colors.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submitted.value = query.value.trim() }),
            decorationBox = { inner ->
                Box {
                    if (query.value.isEmpty()) Text(tr("\u0626\u0649\u0632\u062f\u06d5\u0634…"), color = colors.textMuted, fontSize = IosText.subheadline)
                    inner()
                }
            },
        )
        // Region chips appear only once some result has a region, and picking the all chip stores
        // null.
        if (regions.value.isNotEmpty()) ChoiceChips(regions.value.map { it to it }, region.value ?: "") { region.value = it.ifEmpty { null } }
        val list = actors.value
        LazyVerticalGrid(GridCells.Fixed(4), contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            items(list.size, { list[it].id }, itemContent = ActorGridItem(list, colors))
            pagingFooter(loading.value, error.value, list.isEmpty(), hasMore.value,
                { scope.launch { refresh(this) } }) { scope.launch { more(this) } }
        }
    }
}

/**
 * One page of an actor's works from public/artists/{id}/movies; [fresh] starts again at page 1
 * and also takes the artist's details and the total count.
 */
internal suspend fun loadActorWorks(
    actor: Actor, loading: MutableState<Boolean>, error: MutableState<String?>, page: MutableIntState,
    detail: MutableState<Actor?>, movies: MutableState<List<Movie>>, hasMore: MutableState<Boolean>,
    total: MutableIntState, fresh: Boolean,
) {
    // Unlike the actor list, there is no bypass here: a fresh call made while a page is loading is
    // ignored.
    if (loading.value) return
    loading.value = true
    error.value = null
    val next = if (fresh) 1 else page.intValue + 1
    try {
        // Each page holds 21 works, which is seven full rows of the three-column grid.
        val data = JsonValue.obj(Account.request("public/artists/${actor.id}/movies?page=$next&page_size=21"))
        // The artist object is wrapped in a list to reuse Actor.parse; a missing or unparsable
        // artist leaves the earlier detail in place.
        if (fresh) Actor.parse(listOf(data["artist"])).firstOrNull()?.let { detail.value = it }
        val list = JsonValue.movies(data["items"])
        val ids = if (fresh) HashSet() else movies.value.mapTo(HashSet()) { it.id }
        movies.value = (if (fresh) emptyList() else movies.value) + list.filter { ids.add(it.id) }
        page.intValue = next
        val pagination = JsonValue.obj(data["pagination"]).ifEmpty { data }
        // Total changes only when the response carries one, so a page without it keeps the earlier
        // count.
        JsonValue.int(pagination["total"])?.let { total.intValue = it }
        hasMore.value = pagination["has_more"]?.let(JsonValue::bool) ?: false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        loading.value = false
    }
}

/** An actor's page: avatar, name, region and description, then the grid of their movies. */
@Composable
fun ActorWorksScreen(actor: Actor) {
    val scope = rememberCoroutineScope()
    val colors = Cinema.colors
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<Actor?>(null) }
    val movies = remember { mutableStateOf<List<Movie>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val total = remember { mutableIntStateOf(0) }
    // Keyed on the actor's id, so opening another actor in the same slot loads afresh.
    LaunchedEffect(actor.id) { actorWorksFirstLoad(actor, loading, error, page, detail, movies, hasMore, total) }
    // The tapped actor is shown until the fetched details arrive.
    val a = detail.value ?: actor
    ListPage(a.name) {
        val list = movies.value
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Poster(a.avatar, Modifier.size(84.dp).clip(CircleShape))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(a.name, color = colors.foreground, fontSize = IosText.title3, fontWeight = FontWeight.Bold)
                        // Joins region and count with " · " after dropping empties; an empty
                        // region with a total of 12 shows "12", and a total of 0 hides the count.
                        Text(listOf(a.region, if (total.intValue > 0) total.intValue.toString() else "").filter { it.isNotEmpty() }.joinToString(" · "),
                            color = systemSecondary, fontSize = IosText.footnote)
                        if (a.description.isNotBlank()) Text(a.description, color = systemSecondary, fontSize = IosText.footnote, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            items(list.size, { list[it].id }) { PosterGridItemContent(list)(this, it) }
            pagingFooter(loading.value, error.value, list.isEmpty(), hasMore.value,
                { scope.launch { actorWorksFirstLoad(actor, loading, error, page, detail, movies, hasMore, total) } }) {
                scope.launch { actorWorksNextLoad(actor, loading, error, page, detail, movies, hasMore, total) }
            }
        }
    }
}

// ── Collections ───────────────────────────────────────────────────────

/** One page of index/groups (10 per page); [reset] starts again at page 1. */
internal suspend fun loadCollections(
    loading: MutableState<Boolean>, error: MutableState<String?>, page: MutableIntState,
    items: MutableState<List<MovieCollection>>, hasMore: MutableState<Boolean>, reset: Boolean,
) {
    if (loading.value) return
    loading.value = true
    error.value = null
    val next = if (reset) 1 else page.intValue + 1
    try {
        // Ten collections are requested per page.
        val root = JsonValue.obj(MovieApi.request("index/groups", mapOf("page" to next.toString(), "page_size" to "10")))
        val list = MovieCollection.parse(root["items"])
        val ids = if (reset) HashSet() else items.value.mapTo(HashSet()) { it.id }
        // Collections are merged by id in the same way as the actor list, so a repeat across pages
        // is dropped.
        items.value = (if (reset) emptyList() else items.value) + list.filter { ids.add(it.id) }
        page.intValue = next
        hasMore.value = JsonValue.obj(root["pagination"]).ifEmpty { root }["has_more"]?.let(JsonValue::bool) ?: false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        loading.value = false
    }
}

/** A collection's own page: its movies as a grid. */
@Composable
private fun CollectionMoviesScreen(c: MovieCollection) {
    ListPage(c.title) {
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(c.movies.size, { c.movies[it].id }) { PosterGridItemContent(c.movies)(this, it) }
        }
    }
}

/** Cover of a collection (its image, else its first movie's) with its movie count and title; a tap opens it. */
@Composable
fun CollectionPosterCell(c: MovieCollection, aspect: Float, modifier: Modifier = Modifier) {
    Column(modifier.tap { Nav.push { CollectionMoviesScreen(c) } }) {
        Box(Modifier.fillMaxWidth().aspectRatio(aspect).clip(RoundedCornerShape(8.dp))) {
            // The collection's own image is used when it has one; otherwise the cover falls back
            // to the first movie's image.
            Poster(c.image.ifEmpty { c.movies.first().image }, Modifier.fillMaxSize())
            // The badge shows how many movies the collection holds.
            PosterUpdateBadge(c.movies.size.toString(), Modifier.align(Alignment.BottomCenter))
        }
        MovieTitle(c.title)
    }
}

/** A collection row of the list page: title, genre and tags, then its first movies. */
@Composable
fun CollectionCard(c: MovieCollection) {
    val colors = Cinema.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.fillMaxWidth().tap { Nav.push { CollectionMoviesScreen(c) } }) {
            Text(c.title, color = colors.foreground, fontSize = IosText.headline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The genre and tags are joined with blanks dropped, and the line is hidden when
            // nothing is left.
            val line = (listOf(c.genre) + c.tags).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotEmpty()) Text(line, color = systemSecondary, fontSize = IosText.footnote, maxLines = 1)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Up to three cards are shown, and empty boxes fill the free slots so each card keeps
            // a third of the width; one movie gives one card and two empty boxes.
            c.movies.take(3).forEach { MovieCard(it, Modifier.weight(1f)) }
            repeat(3 - c.movies.take(3).size) { Box(Modifier.weight(1f)) }
        }
    }
}

/** The home shelf of collections: header with "all" and a row of covers. */
@Composable
fun HomeCollectionShelf(collections: List<MovieCollection>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // "All" pushes the full collection list.
        HomeSectionHeader(tr("توپلام"), Modifier.padding(horizontal = 12.dp), onViewAll = { Nav.push(collectionListScreenLambda) })
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The covers are 110dp wide with a 0.77 aspect ratio.
            items(collections, key = { it.id }) { CollectionPosterCell(it, 0.77f, Modifier.width(110.dp)) }
        }
    }
}

/** All collections, paged as the list scrolls. */
@Composable
fun CollectionListScreen() {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val items = remember { mutableStateOf<List<MovieCollection>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // Loads the first page once when the screen opens.
    LaunchedEffect(Unit) { loadCollectionsReset(loading, error, page, items, hasMore) }
    ListPage(tr("توپلام")) {
        val list = items.value
        LazyColumn(Modifier.fillMaxSize()) {
            items(list.size, CollectionItemsKey({ _, c -> c.id }, list), CollectionItemsContentType(list)) {
                CollectionItemsContent(list, list, hasMore, items, loading, error, page)(this, it)
            }
            item(key = "foot") {
                // Retry starts again from page 1 and replaces the list.
                LoadingState(loading.value, error.value, list.isEmpty()) { scope.launch { loadCollectionsReset(loading, error, page, items, hasMore) } }
            }
        }
    }
}

// ── Today's updates ────────────────────────────────────────────────────

/**
 * One page of index/update for the day [day] days back and the category [lang] ("" = all);
 * [resetPage] starts again at page 1. [ticket] marks the newest request, so an older one that
 * returns late is dropped.
 */
internal suspend fun loadTodayUpdatesPage(
    ticket: MutableIntState, loading: MutableState<Boolean>, error: MutableState<String?>, page: MutableIntState,
    day: MutableIntState, lang: MutableState<String>, items: MutableState<List<TodayUpdate>>,
    hasMore: MutableState<Boolean>, resetPage: Boolean,
) {
    // A reset goes through even during a load; a next-page request made mid-load is ignored.
    if (loading.value && !resetPage) return
    // Each call takes the next ticket number, so only the most recent request may write results,
    // the error or the loading flag.
    val mine = ++ticket.intValue
    loading.value = true
    error.value = null
    val next = if (resetPage) 1 else page.intValue + 1
    try {
        // Counts day days back from the device's current local date; 0 is today, and Calendar
        // handles month and year boundaries.
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -day.intValue) }.time
        // Locale.US keeps the date in ASCII digits. Each page holds 20 items, and mov_lang is sent
        // only for a chosen category.
        val params = mapOf("date" to SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date), "page" to next.toString(), "page_size" to "20") +
            (if (lang.value.isEmpty()) emptyMap() else mapOf("mov_lang" to lang.value))
        val root = JsonValue.obj(MovieApi.request("index/update", params))
        // A response overtaken by a newer request is thrown away unread.
        if (mine != ticket.intValue) return
        // A movie without a summary gets an empty one, and the card then hides that line.
        val list = JsonValue.movies(root["items"]).map { TodayUpdate(it, it.summary.orEmpty()) }
        val ids = if (resetPage) HashSet() else items.value.mapTo(HashSet()) { it.movie.id }
        items.value = (if (resetPage) emptyList() else items.value) + list.filter { ids.add(it.movie.id) }
        page.intValue = next
        hasMore.value = JsonValue.obj(root["pagination"]).ifEmpty { root }["has_more"]?.let(JsonValue::bool) ?: false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (mine == ticket.intValue) error.value = e.message
    } finally {
        if (mine == ticket.intValue) loading.value = false
    }
}

/** A row of today's list: poster, title, episode badge and summary; a tap opens the movie. */
@Composable
internal fun TodayUpdateCard(update: TodayUpdate) {
    val colors = Cinema.colors
    val m = update.movie
    Row(Modifier.fillMaxWidth().tap { Nav.openMovie(m) }.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Poster(m.image, Modifier.width(72.dp).height(100.dp).clip(RoundedCornerShape(8.dp)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(m.title, color = colors.foreground, fontSize = IosText.headline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            m.episodeBadge?.let { Text(it, color = colors.accent, fontSize = IosText.footnote, maxLines = 1) }
            if (update.summary.isNotBlank()) Text(update.summary, color = systemSecondary, fontSize = IosText.footnote, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Movies updated on a day of the last week, by category. */
@Composable
fun TodayUpdatesScreen() {
    val scope = rememberCoroutineScope()
    val ticket = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(0) }
    val day = remember { mutableIntStateOf(0) }
    val lang = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<TodayUpdate>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // Changing the day or the category refetches from page 1.
    LaunchedEffect(day.intValue, lang.value) { refreshTodayUpdates(ticket, loading, error, page, day, lang, items, hasMore) }
    // Built once, giving the labels for today and the six days before it; each chip's value is its
    // offset, which the day chips parse back into day.
    val days = remember {
        (0 until 7).map { back ->
            val d = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }.time
            SimpleDateFormat("MM-dd", Locale.US).format(d) to back.toString()
        }
    }
    ListPage(tr("بۈگۈن")) {
        // There is no all chip, so one day is always selected.
        ChoiceChips(days, day.intValue.toString(), withAll = false) { day.intValue = it.toInt() }
        ChoiceChips(langChips(), lang.value) { lang.value = it }
        val list = items.value
        LazyColumn(Modifier.fillMaxSize()) {
            items(list.size, TodayUpdatesKey({ _, u -> u.movie.id }, list), TodayUpdatesContentType(list)) {
                TodayUpdatesItemContent(list, items, hasMore, loading, ticket, error, page, day, lang)(this, it)
            }
            item(key = "foot") {
                LoadingState(loading.value, error.value, list.isEmpty()) {
                    scope.launch { refreshTodayUpdates(ticket, loading, error, page, day, lang, items, hasMore) }
                }
            }
        }
    }
}

// ── Free movies ───────────────────────────────────────────────────────

/** catalog/lists parameters of the free list: movies that are not VIP, in the category [lang] ("" = all). */
internal fun freeMovieListScreenParams(lang: MutableState<String>): Map<String, String> =
    mapOf("is_vip" to "0") + (if (lang.value.isEmpty()) emptyMap() else mapOf("mov_lang" to lang.value))

/** Free (non-VIP) movies by category. */
@Composable
fun FreeMovieListScreen() {
    val scope = rememberCoroutineScope()
    val feed = remember { MovieFeed() }
    val lang = remember { mutableStateOf("") }
    // The loader is remembered per feed, so it is built only once for this screen.
    val load = remember(feed) { FreeMovieLoad(feed, lang) }
    // The first composition loads, and each category change reloads.
    LaunchedEffect(lang.value) { load() }
    ListPage(tr("ھەقسىز")) {
        ChoiceChips(langChips(), lang.value) { lang.value = it }
        val movies = feed.movies
        LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(movies.size, { movies[it].id }) { PosterGridItemContent(movies)(this, it) }
            // Retry runs the same first-page load as a category change.
            pagingFooter(feed.loading, feed.error, movies.isEmpty(), feed.hasMore, { scope.launch { load() } }) {
                scope.launch { FreeMovieMore(feed)() }
            }
        }
    }
}
