package cn.ixvalia.nikap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr

/** Width / height of a portrait poster. */
private const val POSTER_ASPECT = 2f / 3f

/** Cards per row in [MovieGridRows]. */
private const val GRID_COLUMNS = 3

/** Distance of a shelf's "more" link from the screen edge; shelves inset their header by this less their own padding. */
val moreLinkScreenInset: Dp = 16.dp

/** Shadow color for posters and cards: [alpha] in dark mode, 35% of it in light mode. */
@Composable
fun cinemaShadow(alpha: Float = 0.4f): Color = Cinema.colors.shadow(alpha)

/** A movie's title under its poster; [scale] sizes it for denser or roomier grids. */
@Composable
fun MovieTitle(text: String, scale: Float = 1f) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 6.dp * scale),
        color = Cinema.colors.foreground,
        fontSize = IosText.subheadline * scale,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Episode update note on a poster, e.g. "updated to episode 5". By default a band across the
 * poster's bottom over a dark fade; [compact] makes it a small capsule for a corner.
 */
@Composable
fun PosterUpdateBadge(text: String, modifier: Modifier = Modifier, compact: Boolean = false) {
    if (compact) {
        Text(
            text,
            modifier
                .padding(6.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 7.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    } else {
        Text(
            text,
            modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .padding(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 5.dp),
            color = Color.White,
            fontSize = IosText.caption2,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Poster with its score and episode badge, and the title below. [imageAspectRatio] is the
 * poster's width / height; [fallbackAspectRatio] replaces it when the movie has no poster image,
 * where there is only a blank panel to show. [scale] sizes the title and corners. A tap opens the
 * movie unless [onClick] says otherwise.
 */
@Composable
fun MovieCard(
    movie: Movie,
    modifier: Modifier = Modifier,
    imageAspectRatio: Float = POSTER_ASPECT,
    fallbackAspectRatio: Float = imageAspectRatio,
    scale: Float = 1f,
    onClick: () -> Unit = { Nav.openMovie(movie) },
) {
    val ratio = if (movie.image.isBlank()) fallbackAspectRatio else imageAspectRatio
    Column(modifier.tap(onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(8.dp * scale))) {
            Poster(movie.image, Modifier.fillMaxSize())
            // AbsoluteAlignment keeps the score top-left in right-to-left layouts too.
            PosterScore(movie.score, Modifier.align(AbsoluteAlignment.TopLeft))
            movie.episodeBadge?.let { PosterUpdateBadge(it, Modifier.align(Alignment.BottomCenter)) }
        }
        MovieTitle(movie.title, scale)
    }
}

/**
 * Movies as rows of three [MovieCard]s in a plain Column, for pages that scroll as a whole. A
 * short last row keeps the card width. [spacing] is the gap both ways unless [horizontalSpacing]
 * (between cards) or [verticalSpacing] (between rows) says otherwise; [scale] and [aspectRatio]
 * go to each card.
 */
@Composable
fun MovieGridRows(
    movies: List<Movie>,
    modifier: Modifier = Modifier,
    spacing: Dp = 8.dp,
    horizontalSpacing: Dp = spacing,
    verticalSpacing: Dp = spacing,
    scale: Float = 1f,
    aspectRatio: Float = POSTER_ASPECT,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(verticalSpacing)) {
        movies.chunked(GRID_COLUMNS).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(horizontalSpacing)) {
                row.forEach { movie ->
                    MovieCard(movie, Modifier.weight(1f), imageAspectRatio = aspectRatio, scale = scale)
                }
                repeat(GRID_COLUMNS - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Title of a home section with an optional "more" link at the end. [moreInset] is the link's
 * distance from the header's end, which with the usual 12dp side padding puts it
 * [moreLinkScreenInset] from the screen edge. No [onViewAll], no link.
 */
@Composable
fun HomeSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    moreTitle: String = tr("بارلىق"),
    moreInset: Dp = moreLinkScreenInset - 12.dp,
    onViewAll: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            Modifier.weight(1f),
            color = Cinema.colors.foreground,
            fontSize = IosText.title3,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (onViewAll != null) MoreLink(moreTitle, Modifier.padding(start = 8.dp, end = moreInset), onViewAll)
    }
}

/** The "more" chip at the end of a shelf header: [text] and a forward chevron. */
@Composable
fun MoreLink(text: String = tr("بارلىق"), modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = Cinema.colors
    Row(
        modifier
            .clip(CircleShape)
            .background(colors.foreground.copy(alpha = 0.06f))
            .tap(onClick)
            .padding(start = 10.dp, top = 4.dp, end = 7.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = colors.accent, fontSize = IosText.footnote, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Icon(NikapIcons.chevronForward, null, Modifier.size(11.dp), tint = colors.accent)
    }
}
