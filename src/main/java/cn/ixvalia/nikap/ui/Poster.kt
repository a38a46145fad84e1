/*
 * Shows a poster image resolved from a source string, with a shimmer placeholder while it loads
 * and a panel with a photo icon if loading fails, plus a small score label and a centred note. The
 * load and error flags are kept per resolved URL, so changing the source starts a fresh load
 * display.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import cn.ixvalia.nikap.core.JsonValue

/** Poster image with shimmer + photo-failure fallback. */
@Composable
fun Poster(source: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // When this resolves to null, only a panel-coloured box is drawn and no load is started.
    val url = JsonValue.url(source)
    val colors = Cinema.colors
    if (url == null) { Box(modifier.background(colors.panel)); return }

    // Keying on url resets both flags when the source changes, so an earlier failure is not
    // carried over to the new image.
    var error by remember(url) { mutableStateOf(false) }
    var loaded by remember(url) { mutableStateOf(false) }

    Box(modifier) {
        if (!loaded) ShimmerBlock(Modifier.fillMaxSize())
        // Error sets both flags; Success sets loaded only; any other state clears both, bringing
        // the shimmer back.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = contentScale,
            modifier = Modifier.fillMaxSize(),
            onState = { state ->
                error = state is AsyncImagePainter.State.Error
                loaded = state is AsyncImagePainter.State.Success || error
            },
        )
        // Drawn last so the fallback covers whatever the image drew.
        if (error) {
            Box(Modifier.fillMaxSize().background(colors.panel), contentAlignment = Alignment.Center) {
                Icon(NikapIcons.photo, null, Modifier.size(26.dp), tint = systemSecondary)
            }
        }
    }
}

/**
 * An empty score draws nothing; absolutePadding keeps the 7dp offset on the left even in
 * right-to-left layouts.
 */
@Composable
fun PosterScore(score: String, modifier: Modifier = Modifier) {
    if (score.isEmpty()) return
    Text(
        score,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        style = TextStyle(
            fontFamily = FontFamily.Default,
            shadow = Shadow(Color(0xB3000000), offset = Offset(0f, 2.6f), blurRadius = 5.2f),
        ),
        modifier = modifier.absolutePadding(left = 7.dp, top = 6.dp),
    )
}

/**
 * Fills the space it is given and centres the text in the secondary colour.
 */
@Composable
fun CenterNote(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Cinema.colors.secondary)
    }
}
