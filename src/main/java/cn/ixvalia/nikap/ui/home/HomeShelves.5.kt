package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.moreLinkScreenInset

@Composable
fun HomeActorShelf(actors: List<Actor>) {
    // An empty list hides the whole shelf, header included, not just the row.
    if (actors.isEmpty()) return
    if (!AppConfig.show("home_actor_shelf")) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HomeSectionHeader(tr("ئارتىسلار"), Modifier.padding(horizontal = 10.dp),
            tr("بارلىق"), moreLinkScreenInset - 10.dp) {
            Nav.push { ActorsScreen() }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
            // This width is measured inside the 6dp side padding.
            val full = maxWidth
            ActorCarousel(actors, full) { Nav.push { ActorWorksScreen(it) } }
        }
    }
}


@Composable
private fun ActorCarousel(list: List<Actor>, full: Dp, onClick: (Actor) -> Unit) {
    val listState = rememberLazyListState()
    // Center snapping makes a fling always stop with one avatar centred.
    val fling = rememberSnapFlingBehavior(listState, SnapPosition.Center)
    // Side padding is 18.75% of the width minus 29dp, so that with Center snapping the first and
    // last avatars can still reach the middle; e.g. full = 360dp gives 67.5 - 29 = 38.5dp per
    // side.
    LazyRow(
        state = listState, flingBehavior = fling,
        contentPadding = PaddingValues(horizontal = (full * 0.1875f - 29.dp)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Ids must be unique; LazyRow rejects duplicate keys.
        items(list, key = { it.id }) { actor ->
            Box(Modifier.fillMaxWidth(0.625f), contentAlignment = Alignment.Center) {
                ActorAvatar(actor.avatar, actor.name) { onClick(actor) }
            }
        }
    }
}

@Composable
private fun ActorAvatar(avatar: String?, name: String, ringSize: Dp = 72.dp, onClick: () -> Unit = {}) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickableNoRipple(onClick),
    ) {
        val kenc = rememberKenc()
        // An empty name falls back to "?" as the placeholder.
        CoverImage(
            url = avatar, kenc = kenc, contentDescription = name,
            modifier = Modifier.size(ringSize).clip(CircleShape),
            placeholderText = name.firstOrNull()?.toString() ?: "?",
        )
        Spacer(Modifier.height(6.dp))
        Text(
            name, color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center,
        )
    }
}
