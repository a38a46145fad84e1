package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

// The episode picker sheet's body: a header row with the poster, title, episode count
// and a close button, an empty or loading notice, and a grid of episode items that
// scrolls to the selected episode.
@Composable
private fun ColumnScope.ShortEpisodePickerSheet(
    episodes: List<ShortEpisode>,
    currentId: String,
    onPick: (String) -> Unit,
    movie: Movie,
    onClose: () -> Unit,
    colors: CinemaColors,
    loading: Boolean,
) {
    // header + exit
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Poster(
            movie.image,
            Modifier
                .width(44.dp)
                .height(62.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        // Weight gives the text column whatever width is left, so a long title ellipsizes on one
        // line instead of pushing the close button out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                movie.title,
                color = colors.foreground,
                fontSize = IosText.body,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The count comes from the list passed in, so it reads 0 while episodes are still
            // loading.
            Text(
                tr("جەمئىي {0} قىسىم", episodes.size),
                color = colors.foreground.copy(alpha = 0.55f),
                fontSize = IosText.caption
            )
        }
        // The 44dp outer box is the tap target, larger than the 32dp visible circle inside it.
        Box(
            Modifier
                .size(44.dp)
                .tap(onClose),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(colors.ink.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    NikapIcons.xmark,
                    contentDescription = tr("يامماق"),
                    modifier = Modifier.size(15.dp),
                    tint = colors.foreground.copy(alpha = 0.8f)
                )
            }
        }
    }
    // ===== body =====
    if (episodes.isEmpty()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 40.dp, bottom = 60.dp), contentAlignment = Alignment.Center
        ) {
            // The spinner and the empty text are shown only while the list is empty; the grid
            // below still composes, with no items.
            if (loading) CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = colors.foreground,
                strokeWidth = 2.dp
            )
            else Text(tr("ھازىرچە قىسمى يوق"), color = colors.foreground.copy(alpha = 0.6f))
        }
    }
    // -1 when currentId is not in the list; the coerce below then falls back to the first item.
    val currentIndex = episodes.indexOfFirst { it.id == currentId }
    // Rounds down to the start of the selected item's five-column row, e.g. index 12 gives 10. The
    // state is remembered, so this start position only applies on first composition; a later
    // currentId or list change does not scroll again.
    val scrollState = rememberLazyGridState(
        initialFirstVisibleItemIndex = ((currentIndex.coerceAtLeast(0)) / 5) * 5
    )
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        state = scrollState,
        contentPadding = PaddingValues(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keys are episode ids, so ids must be unique within the list; LazyVerticalGrid throws on
        // duplicate keys.
        itemsIndexed(episodes, key = { _, e -> e.id }) { idx, e ->
            ShortEpisodePickerItem(
                episodes = episodes,
                currentId = currentId,
                onPick = onPick,
                idx = idx,
                e = e
            )
        }
    }
}
