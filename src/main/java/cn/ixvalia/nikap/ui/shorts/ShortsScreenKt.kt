/*
 * Shows a swipeable carousel of banners that wraps around and scrolls forward on its own. Each
 * page picks its banner by taking the page index modulo the banner count. A tap first looks the
 * banner's id up in the movie list. If no movie matches, it builds a minimal Movie and passes it
 * to openShortDrama.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay

// Endless banner pager that auto-advances every 4 seconds and opens the matching short drama on tap.
@Composable
internal fun BannerPager(banners: List<MovieBanner>, movies: List<Movie>) {
    val count = banners.size
    // The start page is aligned to a multiple of count near the middle, so the first banner shows
    // with room to swipe both ways; for count 5, 1073741823 % 5 = 3, giving 1073741820, which is
    // banner 0.
    val startPage = remember(banners) { if (count > 1) Int.MAX_VALUE / 2 - (Int.MAX_VALUE / 2) % count else 0 }
    // With zero or one banner the pager is finite and the auto-advance loop never runs.
    val pageCount = remember(count) { if (count > 1) Int.MAX_VALUE else count }
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { pageCount })
    LaunchedEffect(banners) {
        if (count > 1) while (true) {
            delay(4000)
            // Skipping the step while a drag is in progress keeps the timer from fighting the
            // user's swipe.
            if (!pagerState.isScrollInProgress) pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxWidth().aspectRatio(2.2f),
        pageSpacing = 10.dp,
    ) { page ->
        val banner = banners[page % count]
        val modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp))
        
        val onClick = remember(banner, movies) {
            {
                // When no movie matches, the fallback takes its title from the banner caption and
                // has an empty image.
                val movie = movies.firstOrNull { it.id == banner.id }
                    ?: Movie.from(
                        mapOf(
                            "id" to banner.id,
                            "title" to banner.caption,
                            "image" to "",
                            "type" to 2,
                        )
                    )
                openShortDrama(movie)
            }
        }
        
        Box(modifier.tap(onClick), contentAlignment = Alignment.TopStart) {
            Poster(banner.image, Modifier.fillMaxSize())
            // Drawn after the Poster, so this gradient sits on top of it and darkens toward the
            // bottom.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .32f)))))
        }
    }
}
