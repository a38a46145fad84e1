package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.CoroutineScope

// Runs a search for the given keyword with the screen's state holders.
private fun submitSearch(
    manager: FocusManager,
    scope: CoroutineScope,
    query: MutableState<String>,
    committedQuery: MutableState<String>,
    recentSearches: MutableState<List<String>>,
    movies: MutableState<MovieFeed>,
    value: String,
) {
    search(manager, scope, query, committedQuery, recentSearches, movies, value)
}

// Horizontally scrolling row of rank tabs shown as a grid item.
@Composable
private fun LazyGridItemScope.SearchTabs(
    colors: CinemaColors,
    recentSearches: MutableState<List<String>>,
    tabIds: List<Int>,
    selectedTab: MutableIntState,
) {
    // Reading recentSearches here recomposes the box when history changes; the extra 8dp top gap
    // is used only while history is empty.
    val emptyHistory = recentSearches.value.isEmpty()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (emptyHistory) 8.dp else 0.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .background(Brush.verticalGradient(listOf(colors.accent.copy(alpha = 0.18f), colors.accent.copy(alpha = 0.1f))))
            .padding(top = 18.dp, bottom = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding comes after horizontalScroll, so the 16dp inset scrolls with the tabs
        // instead of staying fixed at the edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .widthIn(min = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in the order of tabIds, and each id is looked up in rankTabs for its
            // title.
            tabIds.forEach { tabId ->
                val tab = rankTabs[tabId]
                // The active tab gets the action gradient with bold black text; the others get a
                // faint ink fill.
                val active = tabId == selectedTab.intValue
                // The click handler is remembered per tab id, so each chip gets the same lambda
                // across recompositions and only a changed id creates a new one.
                val onClick: () -> Unit = remember(tabId) { { selectedTab.intValue = tabId } }
                Box(
                    modifier = Modifier
                        .height(32.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) Brush.linearGradient(colors.actionGradient) else SolidColor(colors.ink.copy(alpha = 0.07f)),
                        )
                        .tap(onClick)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line only, so a long title cannot grow the fixed 32dp chip.
                    Text(tab.title, color = if (active) Color.Black else systemSecondary, fontSize = IosText.subheadline, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal, maxLines = 1)
                }
            }
        }
    }
}
