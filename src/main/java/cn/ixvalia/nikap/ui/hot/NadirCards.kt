package cn.ixvalia.nikap.ui.hot

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay

// Cards of the hot tab's "more" page. Each sits 16dp from the screen edges; the media box heights
// (9:16 of the width for the banner, 0.52 of it for a feed card) are what MorePage's spotlight
// line assumes.

/**
 * Carousel: a 16:9 card of the selected item, whose clip plays while [focused], and a filmstrip of
 * posters to pick another. Without a playing clip it moves on every 5 s.
 */
@Composable
fun NadirBanner(items: List<HotItem>, focused: Boolean, muted: Boolean, onClick: (HotItem) -> Unit) {
    var selected by remember(items) { mutableIntStateOf(0) }
    val item = items[selected.coerceIn(0, items.lastIndex)]
    val colors = Cinema.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp)).background(Color.Black).tap { onClick(item) }) {
            Poster(item.still, Modifier.fillMaxSize())
            val url = item.playUrl
            if (focused && url != null) MutedClip(url, muted, paused = false)
            Text(item.title.ifEmpty { item.movie.title }, Modifier.align(Alignment.BottomStart).padding(12.dp),
                color = Color.White, fontSize = IosText.headline, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (items.size > 1) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            items(items.size, PosterStripKeyed({ _, it -> (it as HotItem).id }, items), PosterStripContentType(items)) { i ->
                PosterStripItemContent(items, selected, colors) { selected = it }(this, i)
            }
        }
    }
    if (items.size > 1 && (!focused || item.playUrl == null)) {
        LaunchedEffect(items, selected) {
            delay(5000)
            selected = (selected + 1) % items.size
        }
    }
}

/** One card of the "everyone is watching" list: 16dp gap, then [NadirFeedCard], playing while it holds the spotlight. */
@Composable
fun LazyItemScope.FeedItemRow(item: HotItem, active: Boolean, muted: Boolean, onOpen: (Movie) -> Unit, spotlightId: String) {
    val spotlight = rememberUpdatedState<String?>(spotlightId)
    MorePageItemContent(listOf(item), active, muted, onOpen, spotlight)(this, 0)
}

/** Still (or, while [playing], the item's clip), title, blurb and year · region · genre; a tap opens the movie. */
@Composable
fun NadirFeedCard(item: HotItem, playing: Boolean, muted: Boolean, onOpen: () -> Unit) {
    val colors = Cinema.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).tap(onOpen), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f / 0.52f).clip(RoundedCornerShape(14.dp)).background(Color.Black)) {
            Poster(item.still, Modifier.fillMaxSize())
            val url = item.playUrl
            if (playing && url != null) MutedClip(url, muted, paused = false)
        }
        Text(item.title.ifEmpty { item.movie.title }, color = colors.foreground, fontSize = IosText.headline,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.pitch.isNotEmpty()) Text(item.pitch, color = systemSecondary, fontSize = IosText.subheadline, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (item.infoLine.isNotEmpty()) Text(item.infoLine, color = systemSecondary, fontSize = IosText.footnote, maxLines = 1)
    }
}

/** The flame beside the list title; it flickers while the page is [focused]. */
@Composable
fun BurningFlame(size: Dp, focused: Boolean) {
    val scale = if (focused) {
        rememberInfiniteTransition(label = "flame").animateFloat(0.9f, 1.12f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "s").value
    } else 1f
    Icon(NikapIcons.flame, null, Modifier.size(size).graphicsLayer {
        scaleX = scale; scaleY = scale; transformOrigin = TransformOrigin(0.5f, 1f)
    }, tint = DiscoverStyle.orange)
}
