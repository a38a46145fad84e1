/*
 * Shows a two-page home screen: page 0 is a full-screen player feed and page 1 a scrolling list
 * with a carousel, shortcuts and an "everyone" feed, both reading the same HotStore.feed.
 * HotScreen loads the feed when the account content key changes or the list is empty, hosts a
 * HorizontalPager, and overlays HotTopBar, whose segment control follows the pager's fractional
 * progress. Each page plays media only while the app is resumed, no screen is pushed on Nav.stack,
 * and the pager has settled on that page. MorePage works out which card sits nearest a fixed line
 * and passes that id down so only that card is focused. The mute state lives in HotAudio and is
 * shared by the top bar button and the list.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.Youth
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.BrandRefreshBox
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Screens
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.ReportGlassScroll
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.shorts.FeedIcons
import cn.ixvalia.nikap.ui.shorts.FeedSegment
import cn.ixvalia.nikap.ui.shorts.feedGlass
import cn.ixvalia.nikap.ui.shorts.FeedSegmentLift
import cn.ixvalia.nikap.ui.shorts.ForceDark
import kotlinx.coroutines.launch
import kotlin.math.abs

// ═══════════════════════════════════════════════════════════════════════
//  HotScreen — 首页：全屏推荐流 / 热门 两页 + 胶囊分段切换
// ═══════════════════════════════════════════════════════════════════════

private val TopBarHeight = 60.dp

/**
 * Screens.browse shows HotScreen only after this runs.
 */
fun registerHot() { Screens.browse = { HotScreen() } }

@Composable
fun HotScreen() {
    // Both pages get this same feed object, so a reload or loadMore from either page changes what
    // the other shows.
    val feed = HotStore.feed
    val contentKey = Account.contentKey

    // 内容键变了或列表为空时重新拉取
    LaunchedEffect(contentKey) {
        // The effect restarts only when contentKey changes; the isEmpty check also reloads when
        // the key matches but an earlier load returned nothing. Writing loadedKey before reload
        // means the key counts as loaded even if the reload then fails.
        if (feed.loadedKey != contentKey || feed.items.isEmpty()) {
            feed.loadedKey = contentKey
            feed.reload()
        }
    }

    // 0=推荐（全屏滚动流）, 1=更多；默认停在 1。
    val pager = rememberPagerState(initialPage = 1, pageCount = { 2 })
    val scope = rememberCoroutineScope()
    // Page-level playback is off whenever a screen is pushed on Nav.stack or the app is not
    // resumed.
    val active = rememberAppResumed() && Nav.stack.isEmpty()
    // Captured before the Ltr override so that page contents keep the surrounding direction.
    val itemLayoutDirection = LocalLayoutDirection.current
    val onOpenMovie = { movie: Movie -> Nav.openMovie(movie) }

    // Forcing left-to-right keeps page 0 on the left in every locale, so progress and the segment
    // labels line up with the same pages.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.fillMaxSize().background(Cinema.colors.background), contentAlignment = Alignment.TopStart) {
            // Gives a continuous 0..1 value across the two pages. Example: settled on page 1 and
            // dragged 30% toward page 0, currentPage is still 1 and the offset is -0.3, so
            // progress is 0.7.
            val progress = pager.currentPage + pager.currentPageOffsetFraction
            ReportGlassScroll(pager.isScrollInProgress) // 滚动中砍掉模糊，结束再上
            // beyondViewportPageCount 0 keeps the off-screen page out of composition once it is
            // fully hidden. A snap threshold of 0.25 lets a slow release past a quarter of the
            // page width move to the next page.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize().glassSource(),
                beyondViewportPageCount = 0,
                flingBehavior = PagerDefaults.flingBehavior(state = pager, snapPositionalThreshold = 0.25f),
                overscrollEffect = null,
            ) { page ->
                CompositionLocalProvider(LocalLayoutDirection provides itemLayoutDirection) {
                    // Each page is active only after the pager settles on it, so nothing starts
                    // playing while a swipe is in progress.
                    if (page == 0) {
                        RecommendPage(
                            feed = feed,
                            active = active && pager.settledPage == 0,
                            onOpen = onOpenMovie,
                        )
                    } else {
                        MorePage(
                            feed = feed,
                            active = active && pager.settledPage == 1,
                            onOpen = onOpenMovie,
                        )
                    }
                }
            }
            // Label order must match the page indices, since FeedSegment hands back the tapped
            // index to onSelectPage.
            val labels = listOf(tr("تەۋسىيە"), tr("تېخىمۇ كۆپ"))
            // Remembered so the top bar gets a stable lambda; the scroll animation runs in the
            // screen's scope.
            val onSelectPage = remember<(Int) -> Unit>(scope, pager) { { index -> scope.launch { pager.animateScrollToPage(index) } } }
            HotTopBar(progress = progress, labels = labels, onSelectPage = onSelectPage)
        }
    }
}

// ── 推荐页：直接全屏滚动流 ────────────────────────────────────────────
@Composable
private fun RecommendPage(feed: HotFeed, active: Boolean, onOpen: (Movie) -> Unit) {
    val loadScope = rememberCoroutineScope()
    // Shows EmptyState until the feed has items, then a player over the whole page.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (feed.items.isEmpty()) {
            Box(Modifier.fillMaxSize().background(Cinema.colors.background), contentAlignment = Alignment.TopStart) {
                EmptyState(feed = feed)
            }
        } else {
            // Keying on the first item's id throws away the player's state whenever a reload
            // brings back a different first item, so the player starts again from the top.
            key(feed.items.first().id) {
                HotPlayerView(
                    feed.items,
                    !active,
                    onOpen,
                    remember<() -> Unit>(loadScope, feed) { { loadScope.launch { feed.loadMore() } } },
                )
            }
        }
    }
}

// ── 热门页 ────────────────────────────────────────────────────────
@Composable
private fun MorePage(feed: HotFeed, active: Boolean, onOpen: (Movie) -> Unit) {
    val refreshScope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // 滚动中关模糊
    ReportGlassScroll(listState.isScrollInProgress)

    val items = feed.items
    // Carousel takes items whose slot is "carousel" or "both". If none match it falls back to the
    // first six items; for example, ten items with no carousel slot give items 0 to 5.
    val carousel = remember(items) {
        items.filter { it.slot == "carousel" || it.slot == "both" }
            .ifEmpty { items.take(6) }
    }
    // "both" items appear in the carousel and in this list. Items whose slot is only "carousel",
    // or any slot not named here, never appear in the list.
    val feedList = remember(items) {
        items.filter { it.slot == "feed" || it.slot == "ranking" || it.slot == "both" }
    }
    // 「滚到哪张高亮哪张」：把圆心最靠近 70dp 高亮线的那张记为主角。
    val density = LocalDensity.current
    // Recomputed each time the list layout changes. Centres are estimated from fixed sizes, not
    // measured: card width is the viewport width minus 32dp. Example at density 3 with a 1080px
    // width: cardW is 984px, the banner centre is offset + 276.75 and a feed row centre is offset
    // + 48 + 255.84; the line is at 210px.
    val spotlightId by remember(density) {
        derivedStateOf {
            val info = listState.layoutInfo
            val viewportWidth = info.viewportSize.width.toFloat()
            val horizontalPadding = with(density) { 32.dp.toPx() }
            val gap = with(density) { 16.dp.toPx() }
            val line = with(density) { 70.dp.toPx() }
            var bestDist = Float.MAX_VALUE
            var bestId: String? = null
            for (itemInfo in info.visibleItemsInfo) {
                // Keys that are not strings, and the "shortcuts", "everyone-title", "empty" and
                // "load-more" rows, are never candidates.
                val key = itemInfo.key as? String ?: continue
                val cardW = viewportWidth - horizontalPadding
                val center = when {
                    key == "banner-carousel" -> itemInfo.offset + (cardW * 9f / 16f) / 2f
                    key.startsWith("feed-") -> itemInfo.offset + gap + (cardW * 0.52f) / 2f
                    else -> continue
                }
                // A card whose estimated centre falls outside the viewport is skipped even if part
                // of it is still visible.
                if (center <= 0f || center >= info.viewportSize.height) continue
                val dist = abs(center - line)
                // The strict comparison means that when two cards are equally close, the one
                // listed first in visibleItemsInfo wins.
                if (dist < bestDist) {
                    bestDist = dist
                    bestId = key
                }
            }
            // An empty string means nothing is in the spotlight; no row key is empty, so nothing
            // can match it.
            bestId ?: ""
        }
    }

    val muted = HotAudio.muted
    val colors = Cinema.colors

    Column(Modifier.fillMaxSize().background(colors.background), horizontalAlignment = Alignment.Start) {
        // Leaves room for HotTopBar, which is drawn over the pager and not laid out in this
        // column.
        Spacer(Modifier.statusBarsPadding().height(TopBarHeight))
        BrandRefreshBox(
            isRefreshing = refreshing,
            onRefresh = remember<() -> Unit>(refreshScope, feed) {
                {
                    // The finally block clears the spinner even if reload throws or the coroutine
                    // is cancelled.
                    refreshScope.launch {
                        refreshing = true
                        try {
                            feed.reload()
                        } finally {
                            refreshing = false
                        }
                    }
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    top = 8.dp,
                    bottom = 12.dp + LocalTabBarPadding.current,
                ),
            ) {
                // With no items only the empty row is shown: no shortcuts, title or load-more row.
                if (items.isEmpty()) {
                    item(key = "empty") { EmptyState(feed = feed) }
                    return@LazyColumn
                }

                if (carousel.isNotEmpty()) {
                    item(key = "banner-carousel") {
                        // The banner plays only when this page is active and the banner is the
                        // card closest to the line.
                        val focused = active && spotlightId == "banner-carousel"
                        // Turns the banner's HotItem callback into a Movie callback and rebuilds
                        // it only when onOpen changes.
                        val handleClick = remember(onOpen) { { item: HotItem -> onOpen(item.movie) } }
                        NadirBanner(items = carousel, focused = focused, muted = muted, onClick = handleClick)
                    }
                }

                item(key = "shortcuts", content = ComposableSingletonsHotScreenKt.shortcutsItem)

                if (feedList.isNotEmpty()) {
                    item(key = "everyone-title") {
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Spacer(Modifier.weight(1f))
                                Text(tr("ھەممەيلەن كۆرۈۋاتىدۇ"), color = colors.foreground, fontSize = IosText.title3, fontWeight = FontWeight.Bold)
                                // The flame is focused only while the page is active, whatever the
                                // scroll position.
                                BurningFlame(22.dp, focused = active)
                            }
                        }
                    }
                    // The "feed-" prefix is what lets the spotlight scan recognise these rows.
                    items(feedList, key = { "feed-" + it.id }) { item ->
                        FeedItemRow(item = item, active = active, muted = muted, onOpen = onOpen, spotlightId = spotlightId)
                    }
                }

                if (feed.hasMore) {
                    // This item is composed only when scrolled into reach. Its effect is keyed on
                    // feed.loading, so it calls loadMore again each time loading flips while the
                    // indicator stays on screen; the load runs in the page's scope, so the restart
                    // when loading turns true does not cancel it.
                    item(key = "load-more") {
                        Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(22.dp), colors.link, strokeWidth = 2.dp)
                        }
                        // 滚到底部时加载下一页
                        LaunchedEffect(feed.loading) { refreshScope.launch { feed.loadMore() } }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyState(feed: HotFeed) {
    val refreshScope = rememberCoroutineScope()
    val colors = Cinema.colors
    Column(
        Modifier.fillMaxWidth().padding(top = 160.dp + TopBarHeight / 2),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The order of checks matters: while loading only the spinner shows; in youth mode there
        // is a message with no retry; otherwise the feed's error, or the fallback text, with a
        // retry button.
        if (feed.loading) {
            CircularProgressIndicator(Modifier.size(26.dp), colors.foreground, strokeWidth = 2.5.dp)
        } else if (Youth.isOn()) {
            // 青少年模式：无内容兜底，不露「重试」
            Icon(Icons.Filled.FamilyRestroom, null, tint = colors.secondary, modifier = Modifier.size(40.dp))
            Text(tr("ئۆسمۈرلەر ھالىتىدە بۇ مەزمۇننى كۆرگىلى بولمايدۇ"),
                color = colors.foreground, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
        } else {
            // A non-null feed.error is shown in place of the fallback text.
            Text(feed.error ?: tr("ھازىرچە مەزمۇن يوق"),
                color = colors.foreground, fontSize = 16.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 32.dp))
            TextButton(onClick = remember<() -> Unit>(refreshScope, feed) { { refreshScope.launch { feed.reload() } } }) {
                Text(tr("قايتا سىناش"), color = colors.accent, fontSize = 16.sp)
            }
        }
    }
}

// 顶部：静音 ◀ 居中分段切换 ▶ 搜索。停在推荐页（progress < 0.5）时强制暗色。
@Composable
private fun HotTopBar(progress: Float, labels: List<String>, onSelectPage: (Int) -> Unit) {
    // The same progress < 0.5 test also sets the glass style of the mute button, the segment and
    // the search button, so all four switch together as the swipe passes halfway.
    ForceDark(progress < 0.5f) {
    val colors = Cinema.colors
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().height(TopBarHeight).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 静音按钮
        Box(Modifier.width(48.dp).height(40.dp), contentAlignment = Alignment.CenterStart) {
            HotMuteButton(dark = progress < 0.5f)
        }

        Spacer(Modifier.weight(1f))

        // Passing the raw progress lets the segment indicator follow the finger during a swipe,
        // not only after it settles.
        FeedSegment(labels, progress, onSelectPage, Modifier.offset(y = -FeedSegmentLift), progress < 0.5f)

        Spacer(Modifier.weight(1f))

        // 搜索
        val onSearch = remember { { Nav.openSearch("") } }
        // The search is opened with an empty query.
        Box(Modifier.size(42.dp).feedGlass(CircleShape, progress < 0.5f).tap(onSearch), contentAlignment = Alignment.Center) {
            Icon(FeedIcons.MagnifierBold, tr("ئىزدەش"), tint = colors.foreground, modifier = Modifier.size(22.dp))
        }
    }
    } // ForceDark
}

// 有声时外圈脉动光环；点按切换静音。
@Composable
private fun HotMuteButton(dark: Boolean) {
    val colors = Cinema.colors
    val muted = HotAudio.muted
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Pressing shrinks the button to 86% with a bouncy spring and it springs back on release; no
    // ripple is drawn.
    val pressScale by animateFloatAsState(if (pressed) 0.86f else 1f, spring(dampingRatio = 0.6f, stiffness = 400f), label = "press")

    Box(
        Modifier.size(42.dp).graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .clickable(interactionSource = interactionSource, indication = null) { HotAudio.muted = !muted },
        contentAlignment = Alignment.Center,
    ) {
        if (!muted) {
            // The transition is created only inside this branch, so muting removes it and the
            // pulse stops.
            val pulse = rememberInfiniteTransition(label = "pulse")
            // Each 1600ms cycle runs p from 0 to 1 and then jumps back to 0.
            val p by pulse.animateFloat(0f, 1f, infiniteRepeatable(tween(1600, easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)), RepeatMode.Restart), label = "p")
            Box(Modifier.size(42.dp).graphicsLayer {
                // Scale grows from 0.95 to 1.40 while alpha fades from 0.8 to 0; at p = 0.5 the
                // ring is at 1.175 scale and 0.4 alpha.
                val s = 0.95f + p * 0.45f; scaleX = s; scaleY = s; alpha = (1f - p) * 0.8f
            }.border(1.5.dp, colors.accent.copy(alpha = 0.5f), CircleShape))
        }
        Box(Modifier.size(42.dp).feedGlass(CircleShape, dark), contentAlignment = Alignment.Center) {
            val icon = if (muted) FeedIcons.SpeakerSlash else FeedIcons.SpeakerWave
            val desc  = if (muted) tr("ئاۋازنى ئېچىش") else tr("ئاۋازنى ئېتىش")
            // The accent tint marks sound as on; when muted the icon uses a slightly faded
            // foreground colour.
            val tint = if (muted) colors.foreground.copy(alpha = 0.9f) else colors.accent
            Icon(icon, desc, tint = tint, modifier = Modifier.size(27.5.dp))
        }
    }
}
