package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.cinemaShadow
import cn.ixvalia.nikap.ui.tap

// Horizontally scrolling row of poster cards, each with an optional episode badge and a title.
@Composable
private fun RecommendPosterScrollerContent(
    scrollState: ScrollState,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    indexedMovies: List<Pair<Int, Movie>>,
    cardWidth: Dp,
    c: CinemaColors,
) {
    // Padding comes after `horizontalScroll`, so it insets the scrolled content. The first and
    // last cards start inset but can still scroll to the screen edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card is keyed by the supplied index, not by its position in the list, so remembered
        // state stays with that index when the list changes.
        indexedMovies.forEach { (index, movie) ->
            key(index) {
                // The lambda is rebuilt only when `movie` changes, so `tap` receives the same
                // instance across recompositions.
                val onClick = remember(movie) {
                    { Nav.openMovie(movie) }
                }
                val cardModifier = Modifier
                    .width(cardWidth)
                    .tap(onClick)
                Column(
                    modifier = cardModifier,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The poster uses a fixed aspect ratio: a 100dp card is 142dp tall. The shadow
                    // comes before `clip` with `clip = false`, so it draws outside the rounded
                    // corners. The later clip trims the poster and badge to those corners.
                    Box(
                        modifier = Modifier
                            .width(cardWidth)
                            .height(cardWidth * 1.42f)
                            .shadow(
                                5.dp,
                                RoundedCornerShape(6.dp),
                                clip = false,
                                ambientColor = cinemaShadow(0.3f),
                                spotColor = cinemaShadow(0.3f),
                            )
                            .clip(RoundedCornerShape(6.dp))
                            .border(
                                0.5.dp,
                                c.ink.copy(alpha = 0.08f),
                                RoundedCornerShape(6.dp),
                            ),
                    ) {
                        Poster(movie.image, Modifier.fillMaxSize())
                        // The badge is drawn after the poster so it sits on top, and only when
                        // `episodeBadge` is non-null.
                        movie.episodeBadge?.let {
                            PosterUpdateBadge(
                                text = it,
                                modifier = Modifier.align(Alignment.BottomCenter),
                            )
                        }
                    }
                    AppDirection {
                        // A fixed 16dp height with one ellipsized line keeps every card the same
                        // height.
                        Text(
                            movie.title,
                            modifier = Modifier
                                .width(cardWidth)
                                .height(16.dp),
                            color = c.foreground.copy(alpha = 0.85f),
                            fontSize = IosText.caption2,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
