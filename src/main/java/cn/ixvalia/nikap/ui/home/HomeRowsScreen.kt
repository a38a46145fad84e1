package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    rows: List<HomeRow>,
    collections: List<MovieCollection>,
    actors: List<Actor>,
    banners: List<Banner>,
    shortDramas: MovieFeed,
    shortFilms: MovieFeed,
    cartoons: MovieFeed,
    insetsTopPadding: Dp,
    insetsBottomPadding: Dp,
    onNavigate: (Destination, Any?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val visibleSections by sections.collectAsState()
    val dramaLang by HomeTab.seriesLang.collectAsState()
    val cartoonLang by HomeTab.cartoonLang.collectAsState()
    // 首页色调：跟随服务端显示
    val showTone = AppConfig.show("home_tone")

    // The top inset is outer padding, so nothing draws under it; the bottom inset plus 120dp sits
    // in contentPadding, so the last items can scroll clear of it.
    LazyColumn(
        state = listState,
        modifier = modifier
            .fillMaxSize()
            .background(Bg)
            .padding(top = insetsTopPadding),
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp, top = 4.dp,
            bottom = 120.dp + insetsBottomPadding
        ),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // 额外区块：演员 / 合集 / 短剧 / 短片 / 卡通
        @Composable
        fun extraShelves() {
            // Actor and collection shelves need both data and a server flag; the feed shelves
            // below depend only on data.
            if (actors.isNotEmpty() && AppConfig.show("home_actor_shelf")) {
                Box(modifier) { HomeActorShelf(actors) }
            }
            if (collections.isNotEmpty() && AppConfig.show("collections")) {
                Box(modifier) { HomeCollectionShelf(collections) }
            }
            if (shortDramas.movies.isNotEmpty()) {
                Box(modifier) { HomeShortDramaShelf(shortDramas.movies) }
            }
            if (shortFilms.movies.isNotEmpty()) {
                Box(modifier) {
                    HomeCartoonShelf(
                        title = tr("قىسقا فىلىملەر"), movies = shortFilms.movies,
                        lang = HomeTab.langValue(listOf("قىسقا فىلىم", "قىسقا فىلىملەر"), ""),
                        titleOverride = "2",
                    )
                }
            }
            if (cartoons.movies.isNotEmpty()) {
                Box(modifier) {
                    HomeCartoonShelf(title = tr("كارتون فىلىملەر"), movies = cartoons.movies, lang = cartoonLang)
                }
            }
        }

        if (banners.isNotEmpty() && AppConfig.show("home_hero")) {
            item("banner_hero") { HomeHero(banners, onNavigate) }
        }

        // 首页分区：从服务端读区块；每区块可在"首页内容"里改名 / 隐藏
        visibleSections.forEach { section ->
            item("s.${section.id}") {
                // A section with no matching row gets an empty list, so its shelf is skipped
                // instead of failing.
                val all = rows.find { it.id == section.id }?.movies.orEmpty()
                // A label set for the current Lang.classifyPrefix replaces both the row title and
                // the built-in label; with none, those are used.
                val titleOverride = section.labels[Lang.classifyPrefix]
                if (section.id == "karton") {
                    // 卡通带 剧集/卡通 切换
                    val cv = cartoonLang
                    // Keyed on both the row's movies and the toggle, so the filter reruns when
                    // either changes; an empty result hides the whole shelf.
                    val movies = remember(all, cv) { all.filter { it.langValue() == cv } }
                    if (movies.isNotEmpty()) {
                        // Toggle value "2" picks the first label; any other value picks the
                        // second.
                        val label = if (cv == "2")
                            tr("卡通动漫") else tr("儿童动画")
                        HomeCartoonShelf(
                            title = titleOverride ?: label, movies = movies,
                            lang = cv, titleOverride = titleOverride,
                        )
                    }
                } else {
                    val lv = sectionLang(section.id, cartoonLang)
                    val movies = remember(all, lv) { all.filter { it.langValue() == lv } }
                    if (movies.isNotEmpty()) {
                        HomeShelf(
                            title = titleOverride ?: (rows.find { it.id == section.id }?.title ?: section.id),
                            movies = movies, limit = sectionLimit(section.id),
                            lang = lv, refreshOnly = section.refreshOnly,
                            titleOverride = titleOverride,
                            onRefresh = { scope.launch { refreshAll(banners, refreshTick, _rowsCache, _recentCache, carouselRes, actorRes, collectionRes) } },
                        )
                    }
                }
            }
        }
        item("tone") { ToneSelector(modifier = Modifier.fillMaxWidth(), enabled = showTone) }

        item { extraShelves() }

        item("drama_shelf") {
            // With no "kino" row the shelf gets an empty list and a translated fallback title;
            // movies are filtered by the collected series language.
            val drama = rows.find { it.id == "kino" }?.movies
                ?.filter { it.langValue() == dramaLang }.orEmpty()
            HomeShelf(
                title = rows.find { it.id == "kino" }?.title ?: tr("تۈرۈملۈك پىلان"),
                movies = drama, limit = 9, lang = dramaLang, showAll = true,
                showToggle = true, refreshOnly = true,
                onShowAll = { onNavigate(Destination.Search, null) },
                onRefresh = { scope.launch { refreshAll(banners, refreshTick, _rowsCache, _recentCache, carouselRes, actorRes, collectionRes) } },
            )
        }

        // Tab changes go to HomeTab.setCartoonLang, which flows back through cartoonLang and also
        // refilters the "karton" section.
        item("cartoon_shelf") { HomeShelf(title = tr("كارتون فىلىملەر"), movies = cartoons.movies, limit = 12, showAll = true, showToggle = true, onShowAll = { onNavigate(Destination.Search, null) }, onRefresh = { scope.launch { refreshCartoons(cartoons) } }, cartoonTabs = true, onCartoonLangChange = { HomeTab.setCartoonLang(it) }, lang = cartoonLang) }
    }
}
