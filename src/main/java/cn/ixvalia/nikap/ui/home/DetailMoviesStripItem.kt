/*
 * Draws one cell of a horizontal movie strip in a lazy list: a 120 by 180 dp rounded poster with
 * score, optional episode badge and optional VIP pill, then a single-line title. The class acts as
 * the item composable, taking the item scope and index and reading the movie from items. Paging is
 * checked against movies instead, so onLast fires only when the index equals movies' last index. A
 * tap runs a handler remembered per movie.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterScore
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.tap

internal class DetailMoviesStripItem(
    private val items: List<Movie>,
    private val movies: List<Movie>,
    private val onLast: () -> Unit,
    private val c: CinemaColors,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val movie = items[i]
        // Reaching the last item asks for the next page
        if (i == movies.lastIndex) {
            // Keyed on movies.size, the effect runs once per list size: with 20 movies,
            // recomposing index 19 does not call onLast again, but after the list grows to 40 the
            // new last cell calls it once.
            LaunchedEffect(movies.size) { onLast() }
        }
        // Remembering the handler by movie keeps the same instance across recompositions until
        // this slot shows a different movie.
        Column(
            Modifier.width(120.dp).tap(remember(movie) { DetailMoviesStripOpenMovie(movie) }),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.width(120.dp).height(180.dp).clip(RoundedCornerShape(8.dp))) {
                Poster(movie.image, Modifier.fillMaxSize())
                PosterScore(movie.score, Modifier.align(AbsoluteAlignment.TopLeft))
                movie.episodeBadge?.let { PosterUpdateBadge(it, Modifier.align(Alignment.BottomCenter)) }
                // The pill needs both the movie's VIP flag and AppConfig allowing vip_badge.
                if (movie.isVip && AppConfig.show("vip_badge")) {
                    // The outer 6 dp padding lies outside the clipped yellow pill, while the later
                    // padding spaces the text inside it.
                    Text(
                        "VIP",
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFFC733))
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.Black,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        style = TextStyle(fontFamily = FontFamily.Default),
                    )
                }
            }
            Text(
                movie.title,
                color = c.foreground.copy(alpha = .7f),
                fontSize = IosText.footnote,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
