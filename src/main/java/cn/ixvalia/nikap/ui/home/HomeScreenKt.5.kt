package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.CoroutineScope

private fun homeListContent(
    banners: List<MovieBanner>,
    showAd: Boolean,
    showSections: Boolean,
    recommended: List<Movie>,
    sections: List<MovieSection>,
    allFeed: MovieFeed,
    tabs: List<HomeTab>,
    allowedValues: SnapshotStateList<String>,
    latestMovies: List<Movie>,
    groups: List<Pair<String, List<Movie>>>,
    categoryFeed: MovieFeed,
    bannerGroups: List<List<MovieBanner>>,
    adUnit: String,
    modifier: Modifier,
    sectionsState: MutableState<List<MovieSection>>,
    pendingState: MutableState<String?>,
    scope: CoroutineScope,
    moreFeed: MovieFeed,
    rankFeed: MovieFeed,
    language: String,
    recentFeed: MovieFeed,
    recommendedState: MutableState<List<Movie>>,
    extraLoadedState: MutableState<String>,
    extraLoadingState: MutableState<Boolean>,
    shelfSectionId: String,
    extraSectionState: MutableState<List<MovieSection>>,
    extraShelfState: MutableState<Boolean>,
    colors: CinemaColors,
    tabIndex: MutableIntState,
    categoryMap: Map<String, List<Movie>>,
    categoryFeeds: SnapshotStateMap<String, MovieFeed>,
    categoryLoadingState: MutableState<Boolean>,
    rankMap: SnapshotStateMap<String, List<Movie>>,
    lazyColumn: LazyListScope,
) {
                        if (banners.isNotEmpty()) lazyColumn.item("banner") {
                            val bannerIds = banners.map { it.id }
                            Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
                                // Every banner group stays composed; only the current one is drawn on top and visible.
                                bannerGroups.forEach { group ->
                                    val groupIds = group.map { it.id }
                                    key(groupIds) {
                                        // A group counts as current only when its id list equals
                                        // the banner ids in the same order. If no group matches,
                                        // every group is transparent. The Box is still sized by
                                        // all composed groups, because alpha set in a graphics
                                        // layer does not change layout.
                                        val showing = groupIds == bannerIds
                                        HomeBanner(group, Modifier.zIndex(if (showing) 1f else 0f).graphicsLayer { alpha = if (showing) 1f else 0f })
                                    }
                                }
                            }
                        }
                        // Less top space when there is no banner above.
                        lazyColumn.item("shortcuts") { HomeShortcuts(Modifier.padding(top = if (banners.isEmpty()) 8.dp else 18.dp)) }
                        if (showAd) lazyColumn.item("ad") { HomeAdItem(adUnit, modifier) }
                        if (showSections) {
                            if (recommended.isNotEmpty()) lazyColumn.item("rec") { RecommendedItem(recommended, modifier) }
                            // Shows load progress or retry while there are no stored sections, and
                            // keeps showing any pending error even after sections arrive.
                            if (homeSections(sectionsState).isEmpty() || pendingError(pendingState) != null) lazyColumn.item("state") {
                                HomeStateItem(modifier, scope, moreFeed, rankFeed, language, recentFeed, recommendedState, pendingState, sectionsState, extraLoadedState, extraLoadingState)
                            }
                            sections.forEach { section ->
                                lazyColumn.item("sec-${section.id}") {
                                    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                        // The click handler is rebuilt only when the section or
                                        // the language changes.
                                        HomeSectionHeader(title = section.title, onViewAll = remember(section, language) {
                                            {
                                                Nav.push {
                                                    BrowseScreen(mapOf("mov_lang" to sectionLang(section.id, language)))
                                                }
                                            }
                                        })
                                        MovieGridRows(section.movies.take(sectionLimit(section.id)), spacing = 6.dp, verticalSpacing = 12.dp)
                                    }
                                }
                                if (section.id == shelfSectionId) {
                                    lazyColumn.item("shelves") {
                                        Column {
                                            extraShelves(modifier, moreFeed, recentFeed, rankFeed, extraSectionState, extraShelfState, language)
                                        }
                                    }
                                }
                            }
                            // Reduces to "no sections passed in, or no stored sections". Here
                            // there is no section row for the shelves to follow, so they are
                            // placed on their own.
                            if (homeSections(sectionsState).isNotEmpty() && sections.isEmpty() || homeSections(sectionsState).isEmpty()) lazyColumn.item("shelves-alone") {
                                Column {
                                    extraShelves(modifier, moreFeed, recentFeed, rankFeed, extraSectionState, extraShelfState, language)
                                }
                            }
                            if (homeSections(sectionsState).isNotEmpty()) {
                                // Uses the same sectionLimit as the section rows, so only movies
                                // actually shown are excluded. A movie past a section's limit
                                // still shows in the full list.
                                val all = homeSections(sectionsState).flatMap { it.movies.take(sectionLimit(it.id)) }
                                val allIds = all.map { it.id }.toSet()
                                lazyColumn.item("all-title") {
                                    HomeSectionHeader(tr("بارلىق فىلىملەر"), modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp))
                                }
                                // Movies already shown in a section are left out of the full list.
                                val rest = allFeed.movies.filterNot { it.id in allIds }
                                // chunked never yields an empty row, so first() is safe. For
                                // example, 7 movies give rows of 3, 3 and 1. The index keeps keys
                                // unique even if a movie id repeats across rows.
                                rest.chunked(3).forEachIndexed { index, row ->
                                    lazyColumn.item("all-$index-${row.first().id}") {
                                        MovieGridRows(row, spacing = 6.dp, verticalSpacing = 12.dp, modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp))
                                    }
                                }
                                // A set error comes first, so the foot shows a retry link that
                                // reloads page one instead of the auto loader. The end note needs
                                // page > 0, so a feed that has not loaded yet never shows it.
                                lazyColumn.item("all-foot") { Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) { if (allFeed.error != null) Text(tr("قايتا سىناش"), color = colors.link, fontSize = IosText.caption, fontWeight = FontWeight.Bold, modifier = Modifier.tap { loadFirstPage(scope, allFeed) }) else if (allFeed.page > 0 && !allFeed.hasMore) EndNote() else AutoLoadMore(allFeed.loading) { loadNextPage(scope, allFeed) } } }
                            }
                        } else {
                            // tabIndex must be a valid index into tabs, or this throws.
                            val categoryCode = tabs[tabIndex.intValue].value
                            // Until the tab's value is in allowedValues, all category content is
                            // hidden and only the state item shows, as loading and empty.
                            val categoryReady = categoryCode in allowedValues
                            if (categoryReady && latestMovies.isNotEmpty()) lazyColumn.item("latest") {
                                Spacer(Modifier.height(10.dp))
                                CategorySection(tr("ئەڭ يېڭى"), latestMovies, 9, categoryCode, "")
                            }
                            if (categoryReady) groups.forEach { (title, movies) ->
                                lazyColumn.item("g-$title") {
                                    Spacer(Modifier.height(10.dp))
                                    CategorySection(title.trim(), movies, 6, categoryCode, title)
                                }
                            }
                            if (categoryReady && (latestMovies.isNotEmpty() || groups.isNotEmpty())) lazyColumn.item("c-title") {
                                HomeSectionHeader(tr("بارلىق فىلىملەر"), modifier.padding(horizontal = 12.dp).padding(bottom = 20.dp))
                            }
                            if (categoryReady) categoryFeed.movies.chunked(3).forEachIndexed { i, row ->
                                lazyColumn.item("c-$i-${row.first().id}") {
                                    MovieGridRows(row, spacing = 9.4.dp, verticalSpacing = 24.2.dp, scale = 0.77f, modifier = Modifier.padding(horizontal = 10.dp).padding(bottom = 24.2.dp), aspectRatio = 1.1f)
                                }
                            }
                            if (!categoryReady || categoryFeed.movies.isEmpty()) lazyColumn.item("c-state") {
                                LoadingState(!categoryReady || categoryFeed.loading, categoryFeed.error, !categoryReady || categoryFeed.movies.isEmpty(), onRetry = { onRetryCategory(scope, tabs, tabIndex, categoryFeeds, allowedValues, categoryLoadingState, categoryMap, rankMap) })
                            }
                            // Once the feed is finished and idle, the end note appears only if
                            // there are movies. An empty result leaves the foot blank and lets the
                            // state item explain.
                            if (categoryReady && categoryFeed.page > 0) lazyColumn.item("c-foot") { Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) { if (!categoryFeed.hasMore && !categoryFeed.loading) { if (categoryFeed.movies.isNotEmpty()) EndNote() } else AutoLoadMore(categoryFeed.loading) { loadNextCategoryPage(scope, categoryFeed) } } }
                        }
                        lazyColumn.item("bottom") { Spacer(Modifier.height(HomeNavBottomPadding)) }
}
