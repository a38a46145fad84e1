package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.GlassOverVideo
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.liquidGlass
import cn.ixvalia.nikap.ui.tap

/**
 * A null episodeId falls back to the movie's resume episode, so callers without a specific episode
 * resume where the viewer left off.
 */
fun openShortDrama(movie: Movie, episodeId: String? = null) {
    Nav.push { ShortDramaPlayer(movie, episodeId ?: movie.resumeEpisodeId) }
}

@Composable
fun ShortDramaPlayer(movie: Movie, initialEpisodeId: String? = null) {
    // Taille de la pile à l'ouverture : tant que rien n'est empilé au-dessus, le lecteur est au sommet.
    val rootAtOpen = remember { Nav.stack.size }
    // Recomputed on every recomposition: once another screen is pushed above the player, the stack
    // grows past rootAtOpen and atRoot turns false.
    val atRoot = Nav.stack.size <= rootAtOpen
    val back: () -> Unit = { Nav.back() }
    Box(
        Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the glassSource box, so in this Box it is drawn beneath the page.
        GlassOverVideo()
        Box(
            Modifier.fillMaxSize().glassSource(),
            contentAlignment = Alignment.TopStart,
        ) {
            ShortDramaPage(movie, atRoot, initialEpisodeId, true, true, false)
        }
        // Le retour est un verre Liquid par-dessus la vidéo.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Inside a forced left-to-right direction, so the back button and edge swipes lay out
            // the same way whatever the app's locale direction.
            ForceDark(true) {
                Box(
                    Modifier.statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .size(48.dp)
                        .liquidGlass(CircleShape)
                        .tap(back),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(NikapIcons.chevronLeft, tr("قىسقا فىلىم تىزىملىكىگە قايتىش"), Modifier.size(24.dp), tint = Color.White)
                }
            }
            // Glisser depuis l'un ou l'autre bord referme le lecteur.
            EdgeSwipe(fromLeft = true, back, Modifier.align(Alignment.CenterStart))
            EdgeSwipe(fromLeft = false, back, Modifier.align(Alignment.CenterEnd))
        }
    }
}

private val LikeRed = Color(0xFFFF2D55)

private val FavoriteYellow = Color(0xFFFFC300)
