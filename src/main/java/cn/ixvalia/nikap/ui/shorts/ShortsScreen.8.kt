package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.MovieTitle
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap

// One poster card with its episode badge, score, VIP tag, title and subtitle;
// tapping it opens the short drama.
@Composable
private fun WaterfallCard(movie: Movie) {
    val c = Cinema.colors
    // Clipping comes before the background so the panel colour follows the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panel)
            .tap { movie.openShortDrama() },
    ) {
        // Height is always 1.5 times the width, e.g. a 160dp-wide card gets a 240dp poster,
        // whatever size the image is.
        Box(Modifier.fillMaxWidth().aspectRatio(3f / 4.5f)) {
            Poster(movie.image, Modifier.fillMaxSize())
            // A null badge draws nothing, leaving the poster bottom clear.
            movie.episodeBadge?.let {
                PosterUpdateBadge(it, Modifier.align(Alignment.BottomCenter))
            }
            // Declared after the poster so it is drawn on top of it, in the top-left corner.
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty score adds no text, so the VIP tag moves up without a gap.
                if (movie.score.isNotEmpty()) {
                    Text(
                        movie.score,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = TextStyle(shadow = Shadow(Color(0x99000000), blurRadius = 6f)),
                    )
                }
                // The VIP tag needs both the movie flag and the "vip_badge" config switch.
                if (movie.isVip && AppConfig.show("vip_badge")) {
                    Text(
                        "VIP",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(c.accent)
                            .padding(horizontal = 7.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MovieTitle(movie.title, 0.9f)
            // Blank check, unlike the score's empty check, also hides a subtitle that is only
            // whitespace.
            if (movie.subtitle.isNotBlank()) {
                Text(
                    movie.subtitle,
                    fontSize = IosText.caption,
                    color = systemSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(systemSecondary.copy(alpha = 0.14f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}
