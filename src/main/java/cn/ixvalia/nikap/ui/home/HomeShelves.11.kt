package cn.ixvalia.nikap.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.cinemaShadow
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay

// Draws one short-drama card: an animated poster with an episode badge,
// gradient overlays, and the title and subtitle.
@Composable
private fun ShortDramaCard(movie: Movie, index: Int, width: Dp) {
  val c = Cinema.colors
  // Keeps a 2:3 poster shape, e.g. width 120dp gives height 180dp.
  val height = width * 1.5f
  val shape = RoundedCornerShape(16.dp)
  // Spring entry: каждая карточка появляется (alpha+translateY+rotationY) с задержкой по индексу.
  val scale = remember { Animatable(0f) }
  // Keyed on Unit, the entry runs once per time the card enters composition and is not restarted
  // when index changes.
  LaunchedEffect(Unit) {
    // Staggers entry by position: index 5 waits 350 ms before animating, so cards appear one after
    // another.
    delay(index * 70L)
    // A damping ratio below 1 lets the value briefly pass 1, so the card overshoots slightly
    // upward before settling.
    scale.animateTo(1f, spring(dampingRatio = 0.78f, stiffness = 140f))
  }
  // The graphics layer comes first so the fade, shift and tilt also move the shadow, border and
  // tap area.
  Box(
    Modifier
      .width(width)
      .height(height)
      .graphicsLayer {
        alpha = scale.value
        // At value 0 the card sits 24dp lower; at 0.5 it is 12dp lower and tilted 6°.
        translationY = (1f - scale.value) * 24.dp.toPx()
        // rotationY 0..12° slight 3D tilt entry
        rotationY = (1f - scale.value) * 12f
      }
      .shadow(
        elevation = 8.dp, shape = shape,
        ambientColor = cinemaShadow(0.5f),
        spotColor = c.accent.copy(alpha = 0.15f),
      )
      .clip(shape)
      .border(
        0.8.dp,
        Brush.linearGradient(
          listOf(Color.White.copy(alpha = 0.25f), Color.White.copy(alpha = 0.05f), c.accent.copy(alpha = 0.3f)),
        ),
        shape,
      )
      .tap { Nav.openMovie(movie) },
  ) {
    Poster(movie.image, Modifier.fillMaxSize())
    val episodeBadge = movie.episodeBadge
    if (episodeBadge != null) {
      Box(Modifier.align(AbsoluteAlignment.TopRight)) { PosterUpdateBadge(episodeBadge, compact = true) }
    }
    // The top 30% stays clear; below it darkens toward 92% black so the white title stays
    // readable.
    Box(
      Modifier
        .fillMaxSize()
        .background(
          Brush.verticalGradient(
            0f to Color.Transparent,
            0.30f to Color.Transparent,
            1f to Color.Black.copy(alpha = 0.92f),
          ),
        ),
    )
    // Diagonal glass shine topLeft→bottomRight
    Box(
      Modifier
        .fillMaxSize()
        .background(
          Brush.linearGradient(
            listOf(Color.White.copy(alpha = 0.1f), Color.Transparent),
            start = Offset.Zero, end = Offset(width.value, height.value),
          ),
        ),
    )
    Column(
      Modifier
        .align(Alignment.BottomStart)
        .fillMaxWidth()
        .padding(10.dp),
      verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
      Text(
        movie.title,
        color = Color.White,
        fontSize = IosText.caption,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // A blank subtitle is skipped so no empty line appears under the title.
      if (movie.subtitle.isNotBlank()) {
        Text(
          movie.subtitle,
          color = Color.White.copy(alpha = 0.7f),
          fontSize = IosText.caption2,
          maxLines = 1,
        )
      }
    }
  }
}
