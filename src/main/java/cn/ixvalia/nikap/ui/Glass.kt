/*
 * Gives Compose surfaces a frosted-glass look using the Haze library. GlassLayer remembers one
 * HazeState and shares it through LocalGlassState: content marked with glassSource is what gets
 * blurred, and liquidGlass draws a clipped, tinted, blurred panel with a gradient rim. If a
 * GlassScrollTracker is provided through LocalGlassScroll, its scrolling flag and video count make
 * liquidGlass drop the blur for an animated, more opaque fill. GlassOverVideo and
 * ReportGlassScroll write those signals, and the remember functions read them, falling back to a
 * local false state when no tracker exists.
 */
package cn.ixvalia.nikap.ui

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import kotlin.ranges.coerceAtMost

/**
 * Null outside any GlassLayer, in which case glassSource and liquidGlass draw no blur.
 */
val LocalGlassState = staticCompositionLocalOf<HazeState?> { null }

val LocalGlassBackdropColor = staticCompositionLocalOf { Color.White }

// Background blur is only used from Android 12 (API 31) on.
private val blurSupported: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Null when no tracker is provided; the writers below then do nothing and the readers fall back to
 * local state.
 */
val LocalGlassScroll = staticCompositionLocalOf<GlassScrollTracker?> { null }

// Counts a playing video below the glass for as long as this stays in composition.
@Composable
fun GlassOverVideo() {
    val tracker = LocalGlassScroll.current ?: return
    // Keyed on the tracker, so if the tracker changes the old count is decremented and the new one
    // incremented, keeping each count balanced.
    DisposableEffect(tracker) {
        tracker.videos.intValue += 1
        onDispose { tracker.videos.intValue -= 1 }
    }
}

@Composable
fun rememberPageScrolling(): State<Boolean> =
    LocalGlassScroll.current?.scrolling ?: remember { mutableStateOf(false) }

@Composable
fun rememberTabsCovered(): State<Boolean> =
    LocalGlassScroll.current?.covered ?: remember { mutableStateOf(false) }

@Composable
fun ReportGlassScroll(scrolling: Boolean) {
    val tracker = LocalGlassScroll.current ?: return
    LaunchedEffect(scrolling) { tracker.scrolling.value = scrolling }
    // The dispose block runs with the value from its first composition, so this wrapper lets it
    // see the latest reported value instead.
    val last by rememberUpdatedState(scrolling)
    // Clears the shared flag on exit only if this caller last reported true, so leaving while idle
    // does not reset another caller's report.
    DisposableEffect(Unit) { onDispose { if (last) tracker.scrolling.value = false } }
}

fun Modifier.glassSource(): Modifier = composed {
    val hazeState = LocalGlassState.current
    if (hazeState == null || !blurSupported) this else this.hazeSource(state = hazeState)
}

@Composable
fun GlassLayer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the same state survives recomposition, letting sources and effects inside this
    // box pair up.
    val state = remember { HazeState() }
    CompositionLocalProvider(LocalGlassState provides state) {
        Box(modifier = modifier, content = content)
    }
}

@Composable
private fun glassPalette(tint: Color): GlassPalette {
    val dark = Cinema.colors.dark
    val base = if (dark) {
        GlassPalette(
            Color(0xFF1E1E20).copy(alpha = 0.46f),
            Color(0xFF232325).copy(alpha = 0.86f),
            Color(0xFF1E1E20).copy(alpha = 0.72f),
            Color.White.copy(alpha = 0.30f),
            Color.White.copy(alpha = 0.10f),
            Color.Black.copy(alpha = 0.22f),
        )
    } else {
        GlassPalette(
            Color.White.copy(alpha = 0.58f),
            Color(0xFFF7F7F8).copy(alpha = 0.94f),
            Color(0xFFF7F7F8).copy(alpha = 0.80f),
            Color.White.copy(alpha = 1.0f),
            Color.White.copy(alpha = 0.70f),
            Color.Black.copy(alpha = 0.012f),
        )
    }
    // Without a tint the theme palette is used as is; with one, only the rim and shade colours
    // come from the theme.
    if (tint == Color.Unspecified) return base
    // An opaque tint is made translucent so the glass still shows through.
    val tintAlpha = if (tint.alpha >= 0.999f) 0.75f else tint.alpha
    // The second and third fills are slightly more opaque: an opaque tint gives alphas 0.75, 0.87
    // and 0.81, while a tint at alpha 0.95 gives 0.95, 1.0 and 1.0 after capping.
    return GlassPalette(
        tint.copy(alpha = tintAlpha),
        tint.copy(alpha = (tintAlpha + 0.12f).coerceAtMost(1f)),
        tint.copy(alpha = (tintAlpha + 0.06f).coerceAtMost(1f)),
        base.rim,
        base.rimBottom,
        base.shade,
    )
}

fun Modifier.liquidGlass(
    shape: Shape,
    tint: Color = Color.Unspecified,
    interactive: Boolean = false,
): Modifier = composed {
    val hazeState = LocalGlassState.current
    val palette = glassPalette(tint)
    val dark = Cinema.colors.dark
    val tracker = LocalGlassScroll.current
    // Reading the tracker's state here makes the modifier recompose when scrolling or video
    // playback changes.
    val scrolling = tracker?.scrolling?.value == true
    val videoPlaying = (tracker?.videos?.intValue ?: 0) > 0
    // Blur is skipped while scrolling or over video; a more opaque fill is used instead.
    val useBlur = hazeState != null && blurSupported && !scrolling && !videoPlaying
    // Video takes priority over scrolling, and each fill change fades over 140 ms.
    val fill = animateColorAsState(
        targetValue = when {
            videoPlaying -> palette.videoFill
            scrolling -> palette.scrollFill
            else -> palette.fallback
        },
        animationSpec = tween(140),
        label = "glassBackdrop",
    ).value

    // Clipping first keeps the fill, the blur and the rim inside the shape.
    var mod = this.clip(shape).background(fill, shape)
    if (useBlur) {
        // useBlur is only true when hazeState is non-null.
        mod = mod.hazeEffect(
            hazeState!!,
            HazeStyle(
                backgroundColor = Color.Transparent,
                tint = HazeTint(palette.fill),
                blurRadius = 24.dp,
                noiseFactor = 0f,
                fallbackTint = HazeTint(Color.Transparent),
            ),
        )
    }
    mod.glassRim(shape, palette, dark)
}

private fun Modifier.glassRim(
    shape: Shape,
    pal: GlassPalette,
    dark: Boolean,
    width: Dp = 0.8f.dp,
): Modifier = drawWithContent {
    drawContent()
    val outline = shape.createOutline(size, layoutDirection, this)
    // Each outline kind is turned into one Path so the same path serves as both the clip and the
    // stroke.
    val path = Path().apply {
        when (outline) {
            is Outline.Rectangle -> addRect(outline.rect)
            is Outline.Rounded -> addRoundRect(outline.roundRect)
            is Outline.Generic -> addPath(outline.path)
        }
    }
    // Inner shade, clipped to the shape so only the inside half of the stroke shows.
    clipPath(path, ClipOp.Intersect) {
        // The 5 dp stroke is centred on the edge, so only its inner 2.5 dp survive the clip,
        // shading from 40% strength at the top to full strength at the bottom.
        drawPath(
            path,
            brush = Brush.verticalGradient(
                colors = listOf(pal.shade.copy(alpha = pal.shade.alpha * 0.4f), pal.shade),
                startY = 0f,
                endY = size.height,
            ),
            style = Stroke(width = 5.dp.toPx()),
        )
    }
    // The width is doubled because the outer half of the stroke falls outside the shape clip
    // applied earlier, leaving about width visible. The rim fades from rim to rimBottom and back
    // to a dimmer rim, for example alpha 1.0 down to 0.8 at the bottom in light mode.
    drawPath(
        path,
        brush = Brush.verticalGradient(
            colors = listOf(
                pal.rim,
                pal.rimBottom,
                pal.rim.copy(alpha = pal.rim.alpha * if (dark) 0.5f else 0.8f),
            ),
            startY = 0f,
            endY = size.height,
        ),
        style = Stroke(width = width.toPx() * 2f),
    )
}
