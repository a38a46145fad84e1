package cn.ixvalia.nikap.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PosterScore
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.MovieTitle
import cn.ixvalia.nikap.ui.cinemaShadow
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay

@Composable
private fun CartoonCard(
    movie: Movie,
    index: Int,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(6.dp)
    val appear = remember { Animatable(0f) }
    // Staggered entrance: each card starts its spring a little after the previous one.
    LaunchedEffect(Unit) {
        // The delay grows without limit, so index 5 waits 400 ms and index 50 waits 4 s before
        // appearing.
        delay(index * 80L)
        // A damping ratio below 1 overshoots past 1, so the card briefly rises above its rest
        // position and tilts the other way before settling.
        appear.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 110f))
    }
    Column(
        modifier = modifier
            .graphicsLayer {
                alpha = appear.value
                translationY = (1f - appear.value) * 18.dp.toPx()
                rotationX = (1f - appear.value) * 25f
                // The tilt pivots on the bottom edge.
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .tap { Nav.openMovie(movie) },
    ) {
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(2f / 3f)
                .shadow(8.dp, shape, ambientColor = cinemaShadow(0.4f), spotColor = cinemaShadow(0.4f))
                .clip(shape),
        ) {
            Poster(movie.image, Modifier.fillMaxSize())
            // Drawn after the poster, this darkens only the bottom 45%, up to 60% black.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.60f),
                    ),
                ),
            )
            // AbsoluteAlignment keeps the score at top-left even in right-to-left layouts.
            PosterScore(rating = movie.score, modifier = Modifier.align(AbsoluteAlignment.TopLeft))
            movie.episodeBadge?.let { badge ->
                PosterUpdateBadge(text = badge, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
        MovieTitle(movie.title, 0.8f)
    }
}
