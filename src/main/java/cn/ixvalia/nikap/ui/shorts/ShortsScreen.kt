/*
 * Shows a short-drama screen with two modes: a full-screen recommend feed that moves one title at
 * a time, and a scrollable catalog grid. A horizontal swipe anywhere on the screen, or the segment
 * in the top bar, switches between them. The feed's list and current index, the catalog feed, the
 * banners and the resume entry all live in ShortsStore, so both modes can leave composition and
 * come back without losing their place. loadCatalog, loadBanners and loadResume fill that store
 * from the network. Each mode reloads only when Account.contentKey differs from the key stored
 * with its data, or when that data is still empty.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.BrandRefreshBox
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.GlassOverVideo
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.MovieTitle
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.Screens
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 注册短剧页：推荐（全屏竖滑） ⇄ 目录，可左右滑动切换。 */
fun registerShorts() {
    // Only stores a factory lambda; nothing is composed until Screens.shorts is invoked.
    Screens.shorts = { ShortsScreen() }
}

@Composable
fun ShortsScreen() {
    // rememberSaveable keeps the selected mode across activity recreation, so a rotation does not
    // drop the user back on the recommend feed.
    var mode by rememberSaveable { mutableIntStateOf(0) }  // 0=推荐 1=目录
    val colors = Cinema.colors
    val density = LocalDensity.current
    // 目录模式阈值加大到约 650dp，防止滑动翻查目录时误切。
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) {
        val wPx = size.width.toFloat()
        val catalogThreshold = with(density) { 650.dp.toPx() }
        awaitEachGesture {
            // Worked example: on a 1080px-wide screen the recommend threshold is 0.28 × 1080 =
            // 302.4px. At density 3 the catalog threshold is 650 × 3 = 1950px, which is more
            // travel than the screen is wide.
            val dragThreshold = if (mode == 1) catalogThreshold else wPx * 0.28f
            var swipe = 0f
            // Waits for the first finger to go down. The drag distance then builds up over every
            // later event of the same gesture.
            awaitFirstDown()
            while (true) {
                // In the Main pass, children receive the event before this ancestor does, so the
                // vertical swipe stack and the grid still get their own drags; this handler only
                // adds up the horizontal part.
                val event = awaitPointerEvent(PointerEventPass.Main)
                // The gesture ends when no pointer is still pressed, so the decision below is made
                // once, on release.
                if (!event.changes.any { it.pressed }) break
                // Only the first pointer's movement is counted; extra fingers do not add to the
                // horizontal distance.
                val change = event.changes.firstOrNull() ?: break
                swipe += change.positionChange().x
                // Consuming marks the change as handled for any handler that sees it later in this
                // pass or in the Final pass.
                change.consume()
            }
            when {
                // Positive x means the finger moved right. A swipe shorter than the threshold in
                // either direction leaves the mode unchanged, and a swipe toward the mode already
                // shown just writes the same value again.
                swipe > dragThreshold    -> mode = 1                    // 右滑 → 目录
                swipe < -dragThreshold   -> mode = 0                    // 左滑 → 推荐
            }
        }
    }) {
        // During the 250ms fade both the outgoing and the incoming content are composed, each
        // receiving its own m.
        Crossfade(mode, animationSpec = tween(250), label = "shorts-mode") { m ->
            if (m == 0) {
                // 推荐：全屏竖滑；浮层都悬在视频之上
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    GlassOverVideo()
                    // mediaOn reads the live mode, not the crossfade's m. The outgoing feed
                    // therefore stops its media as soon as the mode flips instead of playing
                    // through the fade. Nav.stack.isEmpty() does the same whenever a pushed page
                    // covers the screen.
                    Box(Modifier.fillMaxSize().glassSource()) {
                        // 子页叠在上面（推荐屏参数 active），隐藏 feed 免其播放/旋转
                        RecommendFeed(mediaOn = mode == 0 && Nav.stack.isEmpty())
                    }
                    // Placed after the feed box so it is drawn above the video. onVideo = true is
                    // passed so the bar is styled for the dark video background.
                    ModeTopBar(mode, { mode = it }, onVideo = true)
                }
            } else {
                // The catalog uses the theme background instead of black, and its top bar sits in
                // the column above the grid rather than floating over it.
                Column(Modifier.fillMaxSize().background(colors.background)) {
                    ModeTopBar(mode, { mode = it }, onVideo = false)
                    Spacer(Modifier.height(4.dp))
                    Catalog()
                }
            }
        }
    }
}

// ── 目录页 ──

private enum class SubTab { Sub, Mine }

/**
 * selection is 0 or 1 and goes to FeedSegment as a Float. onSelect writes straight back into
 * ShortsScreen's mode, so a tap and a swipe change the same state.
 */
@Composable
private fun ModeTopBar(selection: Int, onSelect: (Int) -> Unit, onVideo: Boolean) {
    val modeTabs = listOf(tr("تەۋسىيە"), tr("تېخىمۇ كۆپ"))
    ForceDark(onVideo) {
    val colors = Cinema.colors
    // The bar is always laid out left-to-right, whatever the locale's direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(60.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 48dp spacer matches the 48dp search box on the other side. With equal weighted
            // spacers around it, the segment stays centred in the bar.
            Spacer(Modifier.width(48.dp))
            Spacer(Modifier.weight(1f))
            // The offset draws the segment FeedSegmentLift higher without changing its measured
            // size, so the neighbouring items keep their positions.
            FeedSegment(modeTabs, selection.toFloat(), onSelect,
                Modifier.offset(y = -FeedSegmentLift), onVideo)
            Spacer(Modifier.weight(1f))
            // Opens search with an empty query.
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 40.dp)
                    .tap { Nav.openSearch("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = FeedIcons.MagnifierBold,
                    contentDescription = tr("ئىزدەش"),
                    modifier = Modifier.size(24.dp),
                    tint = colors.foreground,
                )
            }
        }
    }
    }
}

@Composable
private fun RecommendFeed(mediaOn: Boolean) {
    // The feed object and recommendIndex come from ShortsStore rather than remember, so the
    // current position survives switching to the catalog and back.
    val feed = ShortsStore.recommend
    val scope = rememberCoroutineScope()
    val loginKey = Account.contentKey
    // Reload the recommend feed when the account's content key changes.
    LaunchedEffect(loginKey) {
        // Returning with the same key and a loaded list keeps the current index. Otherwise the key
        // is stored first, and the index is reset to 0 only after load returns.
        if (ShortsStore.recommendKey == loginKey && feed.movies.isNotEmpty()) return@LaunchedEffect
        ShortsStore.recommendKey = loginKey
        feed.load("catalog/lists", mapOf("type" to "2")); ShortsStore.recommendIndex = 0
    }
    // Snapshots the list and the index for this composition. The swipe lambdas below read
    // ShortsStore directly instead, so they see later changes.
    val rows = feed.movies; val idx = ShortsStore.recommendIndex
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The fallback branch covers both an empty list and an index past the end of the list.
        if (idx in rows.indices) {
            // Remembered once per feed object, but it reads the live index and size. Example: with
            // 5 movies and index 4, a forward swipe returns false while a backward swipe returns
            // true.
            val canSwipe = remember(feed) { { dir: Boolean -> if (dir) ShortsStore.recommendIndex < feed.movies.size - 1 else ShortsStore.recommendIndex > 0 } }
            // Only a forward swipe needs login. When logged out, it opens the login screen and the
            // swipe is refused; a backward swipe is always allowed.
            val beforeAdvance = remember { { dir: Boolean -> if (dir && !Account.isLoggedIn()) { Nav.openLogin(); false } else true } }
            // Changing recommendIndex triggers recomposition, which picks rows[idx] for the new
            // page.
            val onAdvance = remember { { dir: Boolean -> ShortsStore.recommendIndex += if (dir) 1 else -1 } }
            // neighbor draws only the poster of the adjacent movie as the preview while dragging,
            // and draws nothing when there is no movie in that direction.
            VerticalSwipeStack(mediaOn, hasNeighbor = canSwipe, canCommit = beforeAdvance, onCommit = onAdvance, neighbor = { fwd ->
                feed.movies.getOrNull(ShortsStore.recommendIndex + (if (fwd) 1 else -1))?.let { Poster(it.image, Modifier.fillMaxSize()) }
            }) {
                val m = rows[idx]
                // Keying by movie id discards the previous page's state when the index changes,
                // instead of reusing it for a different movie.
                key(m.id) {
                    // Remembered per movie so the page receives a stable callback between
                    // recompositions.
                    val onOpen = remember(m) { { openShortDrama(m) } }
                    ShortDramaPage(m, mediaOn, swipesEpisodes = false, feedMode = true, autoPlayNext = false, onFullEpisode = onOpen)
                }
            }
            // Prefetches near the end of the list. Example: with 10 rows, reaching index 8 gives 8
            // ≥ 10 − 2, so more() is called if the feed has more and is not already loading. The
            // check runs again whenever idx or the row count changes.
            LaunchedEffect(idx, rows.size) { if (idx >= rows.size - 2 && feed.hasMore && !feed.loading) feed.more() }
        } else {
            // No movie to show: a loader while loading, otherwise the error and a retry button.
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                if (feed.loading) CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 2.5.dp)
                else {
                    // Falls back to a fixed message when the feed reports no error.
                    Text(feed.error ?: tr("ھازىرچە مەزمۇن يوق"), color = Color.White)
                    // The retry calls the same endpoint as the effect, but it leaves
                    // recommendIndex and recommendKey as they are.
                    TextButton(onClick = { scope.launch { feed.load("catalog/lists", mapOf("type" to "2")) } }) { Text(tr("قايتا سىناش")) }
                }
            }
        }
    } // root Box
}

private fun recommendFeedAction(scope: CoroutineScope, feed: MovieFeed) {
    scope.launch { feed.loadRecommendFeed() }
}

@Composable
private fun Catalog() {
    // As with the recommend feed, the catalog feed lives in ShortsStore so the scroll content
    // persists when this composable leaves composition.
    val catalog = ShortsStore.catalog
    val scope = rememberCoroutineScope()
    // Pull-to-refresh flag for the catalog list.
    val refreshing = remember { mutableStateOf(false) }

    val key = Account.contentKey
    // Reload only when the content key changed or nothing is loaded yet.
    LaunchedEffect(key) {
        // Same guard as the recommend feed: the catalog is reloaded only when the key changed or
        // nothing is loaded yet.
        if (ShortsStore.catalogKey == key && catalog.movies.isNotEmpty()) return@LaunchedEffect
        ShortsStore.catalogKey = key
        // Runs in the effect's coroutine. A key change or leaving composition cancels it, together
        // with every request loadCatalog started inside its coroutineScope.
        loadCatalog()
    }

    // Cells are laid out again in this direction, while the grid itself is forced to left-to-right
    // below.
    val direction = if (L10n.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // One pull-to-refresh wrapper for the whole catalog.
    val onRefresh = { launchCatalogRefresh(scope, refreshing) }

    BrandRefreshBox(refreshing.value, onRefresh, Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            // Always renders ShortsStore.catalog. The scope is passed so retry and load-more
            // buttons launch in this composable's lifetime.
            catalogContent(catalog, direction, scope)
        }
    }
}

private fun launchCatalogRefresh(scope: CoroutineScope, refreshing: MutableState<Boolean>) {
    // Hands the flag itself to refreshCatalog so the refresh code can set and clear it, and the
    // refresh box recomposes from it.
    scope.launch { refreshing.refreshCatalog() }
}

/**
 * Content of the shorts catalog's refresh box: a 2-column staggered grid with
 * optional banners and genres, a loading / error state, the first movie with the
 * resume card beside it, the remaining movies and an auto-loading footer.
 * Each cell is laid out again in the caller's [direction].
 */
@Composable
fun BoxScope.catalogContent(
    feed: MovieFeed,
    direction: LayoutDirection,
    scope: CoroutineScope,
) {
    // LTR grid so item 0 and the resume slot sit at the top left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Bottom padding adds LocalTabBarPadding so the last row and the load-more footer can
        // scroll clear of the tab bar.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                start = 14.dp, top = 16.dp, end = 14.dp,
                bottom = 16.dp + LocalTabBarPadding.current,
            ),
            verticalItemSpacing = 10.dp,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            catalogGrid(feed, direction, scope)
        }
    }
}

/**
 * Builds the catalog grid's items. Banners, genres, the state row and the
 * load-more footer span the full line; movie cells are keyed "m-<id>".
 */
private fun LazyStaggeredGridScope.catalogGrid(
    feed: MovieFeed,
    direction: LayoutDirection,
    scope: CoroutineScope,
) {
    // Banners come from ShortsStore, not from the feed passed in, so they appear even while the
    // movie list is still empty.
    val banners = ShortsStore.banners
    if (banners.isNotEmpty()) {
        item(key = "banners", span = StaggeredGridItemSpan.FullLine) {
            // Receives the feed's movies along with the banners.
            BannerPager(banners, feed.movies)
        }
    }

    // The genre shortcuts appear only when the app config enables them.
    if (AppConfig.show("shorts_genres")) {
        item(key = "genres", span = StaggeredGridItemSpan.FullLine) {
            // The grid is forced to left-to-right, so the genre row restores the caller's
            // direction for its own contents.
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                GenreRow()
            }
        }
    }

    // Loading / error state with retry, spanning the full row.
    if (feed.movies.isEmpty()) {
        // Shown only while the list is empty, so the loader or error row disappears as soon as any
        // movie arrives.
        item(key = "state", span = StaggeredGridItemSpan.FullLine) {
            LoadingState(
                loading = feed.loading,
                error = feed.error,
                empty = true,
                onRetry = { scope.launch { reloadCatalog() } },
            )
        }
    }
    val movies = feed.movies
    val firstMovie = movies.firstOrNull()
    // The first movie and the resume slot exist only when the list is non-empty, so an empty
    // catalog shows no resume card.
    if (firstMovie != null) {
        item(key = "m-${firstMovie.id}") {
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                WaterfallCard(firstMovie)
            }
        }
        // Item 1 — resume card when there is a resume entry; otherwise a 60dp spacer.
        val resume = ShortsStore.resume
        // As the second item in a left-to-right two-lane staggered grid, this slot lands in the
        // right lane beside the first movie. When there is no resume entry, the short 60dp spacer
        // keeps that lane shorter, so the next movie is placed there instead of leaving a gap.
        item(key = "resume-or-gap") {
            if (resume != null) {
                CompositionLocalProvider(LocalLayoutDirection provides direction) {
                    ResumeCard(resume)
                }
            } else {
                Spacer(Modifier.height(60.dp))
            }
        }
    }
    // Items 2..n — sequential consumption of `movies.drop(1)`.
    val rest = movies.drop(1)
    // drop(1) skips the movie already shown above. All movie keys use the same "m-" prefix.
    items(rest, key = { "m-${it.id}" }) { movie ->
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            WaterfallCard(movie)
        }
    }
    // The footer requires a non-empty list, so an empty catalog never shows load-more alongside
    // the state row.
    if (feed.hasMore && movies.isNotEmpty()) {
        item(key = "more", span = StaggeredGridItemSpan.FullLine) {
            AutoLoadMore(loading = feed.loading, onLoadMore = { scope.launch { feed.loadMoreShorts() } })
        }
    }
}

/** Charge les trois listes du catalogue en parallèle ; n'attend que la première. */
internal suspend fun loadCatalog() {
    // coroutineScope waits for every launch below, and each of the three list requests swallows
    // its own failure through runCatching. The order in which the lists finish therefore does not
    // matter, and a failed list simply stores nothing.
    coroutineScope {
        // The tag list asks for page 1 with 40 items. The shortTags value is already URL-encoded
        // in the path.
        val tagListJob = launch {
            runCatching {
                Account.requestObject("v5/catalog/list?moviesClass=1&adult=1&shortTags=ByTap%2CCollect&page=1&pageSize=40")
            }.getOrNull()?.let { m ->
                val list = JsonValue.list(m["list"])
                ShortsStore.storeTagMovies(list.map { Movie.from(it) })
                // The total is stored separately from the first page, so the store can know how
                // many items exist beyond the 40 loaded.
                ShortsStore.storeTagTotal(JsonValue.int(m["total"]))
            }
        }
        launch {
            runCatching {
                // This request and the next one differ only in their endTime value; each stores
                // its own movies and total.
                Account.requestObject(
                    "v5/catalog/list?moviesClass=1&adult=1&sort=hot&endTime=001&page=1&pageSize=30",
                )
            }.getOrNull()?.let { m ->
                ShortsStore.storeHot001Movies(JsonValue.list(m["list"]).map { Movie.from(it) })
                ShortsStore.storeHot001Total(JsonValue.int(m["total"]))
            }
        }
        launch {
            runCatching {
                Account.requestObject(
                    "v5/catalog/list?moviesClass=1&adult=1&sort=hot&endTime=010&page=1&pageSize=30",
                )
            }.getOrNull()?.let { m ->
                ShortsStore.storeHot010Movies(JsonValue.list(m["list"]).map { Movie.from(it) })
                ShortsStore.storeHot010Total(JsonValue.int(m["total"]))
            }
        }
        // The grid's feed, the banners and the resume card load alongside.
        launch { loadCatalogList() }
        launch { loadBannersSafely() }
        launch { resumeCatalogLoad() }
        // coroutineScope still returns only after all its launches finish, so this join does not
        // make the function return any earlier.
        tagListJob.join()
    }
}

/** Bannières court-drama (channel=2, jump_type=1), sans doublon d'identifiant. */
internal suspend fun loadBanners() {
    // There is no try here, so a failing request propagates to the caller and the stored banners
    // stay unchanged.
    val m = Account.request("public/banners")
    val list = JsonValue.list(m)
    // Tracks ids already accepted, so a duplicate keeps its first occurrence and later copies are
    // dropped.
    val seen = HashSet<String>()
    val items = list.mapNotNull { b ->
        val id = JsonValue.text(b["content"])
        val img = JsonValue.text(b["image"])
        if (JsonValue.text(b["channel"]) != "2") return@mapNotNull null
        if (JsonValue.text(b["jump_type"]) != "1") return@mapNotNull null
        // Example: content "0", "abc" or "" becomes 0 through toIntOrNull and is dropped, while
        // "17" is kept if it also has a non-empty image.
        if ((id.toIntOrNull() ?: 0) <= 0 || img.isEmpty()) return@mapNotNull null
        if (!seen.add(id)) return@mapNotNull null
        MovieBanner(id, img, JsonValue.text(b["title"]))
    }
    // An empty result is stored as well, which clears any banners shown before.
    ShortsStore.storeBanners(items)
}

/** Reprise du court regardé. Remonte les derniers événements de visionnage et
 *  ne retient que le premier portant un `movie_id` dont la fiche confirme
 *  `video.type == 2`. S'arrête au premier hit. Tant qu'aucun événement exploitable
 *  n'est trouvé, on reste prudent : une erreur réseau pendant le scan ne doit pas
 *  effacer un état de reprise déjà connu. */
internal suspend fun loadResume() {
    // Logging out clears the resume entry without any network call.
    if (!Account.isLoggedIn()) {
        ShortsStore.resume = null; return
    }
    // If the history request fails, the function returns and any resume entry already known stays
    // as it is.
    val history = runCatching { JsonValue.list(Account.request("member/history")) }.getOrNull()
        ?: return

    // Events without a movie_id are skipped. distinctBy keeps the first event per movie in history
    // order, and take(20) limits the detail requests below to 20.
    val candidates = history
        .mapNotNull { ev ->
            val mid = JsonValue.text(ev["movie_id"]).takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val eid = JsonValue.text(ev["episode_id"])
            mid to eid
        }
        .distinctBy { it.first }
        .take(20)

    // Set when any detail request failed for a reason other than a missing title, which blocks
    // clearing the resume at the end.
    var hadNetworkError = false
    for ((mid, eid) in candidates) {
        var detail: Map<String, Any?>
        try {
            // Details are fetched one at a time in history order, so the scan stops at the
            // earliest qualifying movie.
            detail = JsonValue.obj(Account.request("v5/catalog/detail?id=$mid"))
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation is not recorded as a
            // network error and the loop does not keep running.
            throw e
        } catch (e: ServiceFailure) {
            // Une fiche disparue est un fait fiable : l'événement suivant devient
            // alors la meilleure reprise disponible. Les autres échecs de l'API
            // ne justifient pas d'effacer un état déjà affiché.
            if (e.status != 404) hadNetworkError = true
            continue
        } catch (_: Exception) {
            hadNetworkError = true
            continue
        }
        val video = JsonValue.obj(detail["video"])
        // Titles whose video type is not 2 are skipped without counting as an error.
        if (JsonValue.int(video["type"]) != 2) continue
        val eps = JsonValue.list(detail["episodes"])
        // When total_episodes is missing, the number of listed episodes is used instead.
        val total = JsonValue.int(detail["total_episodes"]) ?: eps.size
        val ep = eps.firstOrNull { JsonValue.text(it["id"]) == eid }
        // An empty or unmatched episode id gives no episode, so the episode number falls back to
        // 1.
        val order = ep?.let { JsonValue.int(it["episode"]) } ?: 1
        val mv = Movie.from(video).copy(resumeEpisodeId = eid.ifEmpty { null })
        // coerceAtLeast keeps the fraction valid. Example: episode 7 with a reported total of 5 is
        // stored as 7/7.
        ShortsStore.resume = ShortResume(mv, order, total.coerceAtLeast(order))
        return
    }
    // No usable event means no resume target only after the history response is
    // known to be understood. Network or API uncertainty must not remove a
    // resume state that was already shown.
    if (!hadNetworkError) ShortsStore.resume = null
}

// Row of genre shortcut cards; tapping one pushes a short list filtered by the card's params.
@Composable internal fun GenreRow() {
    // A local data class: each entry carries a title, an icon, two gradient colours and the query
    // params that the pushed list page loads with.
    data class Entry(val title: String, val icon: ImageVector, val tint: List<Color>, val params: Map<String, String>)
    val entries = listOf(
        Entry(tr("سۈزگۈچ"), FeedIcons.FilterCircle, listOf(Color(0xFFB58CFF), Color(0xFF8C5CED)), mapOf("type" to "2")),
        Entry(tr("تىزىملىك"), NikapIcons.flame, listOf(Color(0xFFFF9E66), Color(0xFFF06633)), mapOf("type" to "2", "sort" to "hot")),
        Entry(tr("يېڭى دراما"), FeedIcons.PlayRectangle, listOf(Color(0xFF4DD6CC), Color(0xFF1AADB3)), mapOf("type" to "2", "sort" to "updated")),
    )
    // Each card has weight 1f, so the three cards share the row width equally.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        entries.forEach { e ->
            Row(
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Cinema.colors.panel)
                    .tap { Nav.push { ShortListPage(e.title, e.params) } }.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Brush.linearGradient blends the entry's two colours behind the white icon.
                Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(Brush.linearGradient(e.tint)), contentAlignment = Alignment.Center) {
                    Icon(e.icon, null, Modifier.size(18.dp), tint = Color.White)
                }
                Text(e.title, color = Cinema.colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

// One poster card with its episode badge, score, VIP tag, title and subtitle;
// tapping it opens the short drama.
@Composable
internal fun WaterfallCard(movie: Movie) {
    // Used both in the catalog grid and in ShortListPage, so any change here affects both.
    val c = Cinema.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panel)
            .tap { openShortDrama(movie) },
    ) {
        // Example: in a 160dp-wide lane the poster box is 160 × 4.5 / 3 = 240dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4.5f)) {
            Poster(movie.image, Modifier.fillMaxSize())
            movie.episodeBadge?.let {
                PosterUpdateBadge(it, Modifier.align(Alignment.BottomCenter))
            }
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty score draws no text.
                if (movie.score.isNotEmpty()) {
                    Text(
                        movie.score,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = TextStyle(shadow = Shadow(Color(0x99000000), blurRadius = 6f)),
                    )
                }
                // The VIP tag needs both the movie flag and the "vip_badge" config switch.
                if (movie.isVip && AppConfig.show("vip_badge")) {
                    Text(
                        "VIP",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(c.accent)
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MovieTitle(movie.title, 0.9f)
            // A blank subtitle hides the whole pill, including its background.
            if (movie.subtitle.isNotBlank()) {
                Text(
                    movie.subtitle,
                    fontSize = IosText.caption,
                    color = systemSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(systemSecondary.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}

@Composable
private fun ResumeCard(resume: ShortResume) {
    val c = Cinema.colors
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panel)
            .tap { openShortDrama(resume.movie, resume.movie.resumeEpisodeId) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A width of 52dp at a 2:3 ratio makes the poster about 78dp tall.
            Poster(resume.movie.image, Modifier.width(52.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    resume.movie.title.lines().joinToString(" "),
                    color = c.foreground,
                    fontSize = 12.75.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    tr("{0}/{1} قىسىم كۆرۈلگەن", resume.episode, resume.total),
                    color = systemSecondary,
                    fontSize = IosText.caption,
                    maxLines = 1,
                )
            }
        }
        // This row only draws the button look; the tap itself is handled by the outer column.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(c.accent.copy(alpha = 0.14f))
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(NikapIcons.play, null, Modifier.size(13.dp), tint = c.accent)
            Text(tr("داۋاملىق كۆرۈش"), color = c.accent, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ShortListPage(title: String, params: Map<String, String>) {
    // Unlike the catalog, this feed is remembered locally, so popping the page discards the list
    // and opening it again reloads it.
    val feed = remember { MovieFeed() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val accountKey = cn.ixvalia.nikap.core.Account.contentKey
    // Reload the list whenever the account's content key changes
    LaunchedEffect(accountKey) { feed.load("catalog/lists", params) }
    Column(Modifier.fillMaxSize().background(Cinema.colors.background)) {
        PageTopBar(title)
        // Three columns here, against two in the catalog grid, with the same WaterfallCard in each
        // cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(9.4.dp)
        ) {
            // Shown only while the list is empty. Retry reloads with the same params.
            if (feed.movies.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingState(feed.loading, feed.error, true) { scope.launch { feed.load("catalog/lists", params) } }
            }
            // Keys are the raw ids here, with no "m-" prefix; this grid is separate from the
            // catalog, so the two key schemes never meet.
            items(feed.movies, key = { it.id }) { WaterfallCard(it) }
            // Like the catalog, the footer appears only once some movies are loaded and the feed
            // reports more.
            if (feed.hasMore && feed.movies.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { AutoLoadMore(feed.loading) { scope.launch { feed.more() } } }
        }
    }
}
