/*
 * Builds the home page's Compose shelves: a recommended-movies card, an actor carousel, a
 * short-drama panel and a cartoon grid, all coloured from Cinema.colors, with extra gradient
 * drawing in dark mode. The two auto-scrolling rows work the same way. They repeat their list
 * three times, wait until the first layout gives the scroll state a non-zero maxValue, and jump to
 * a start position inside the middle copy. A withFrameNanos loop then drifts them by whole pixels,
 * keeping the fractional rest for later frames. The loop pauses while the user drags or the tabs
 * are covered, and jumps back by exactly one copy before the scroll nears either end. Actor cards
 * and the short-drama panel take their colours from the loaded images, while cartoon and
 * short-drama cards run a staggered spring entrance keyed to their index.
 */
package cn.ixvalia.nikap.ui.home

import android.graphics.Bitmap
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.core.graphics.drawable.toBitmap
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.MoreLink
import cn.ixvalia.nikap.ui.MovieTitle
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.PosterScore
import cn.ixvalia.nikap.ui.PosterUpdateBadge
import cn.ixvalia.nikap.ui.UyghurFont
import cn.ixvalia.nikap.ui.cinemaShadow
import cn.ixvalia.nikap.ui.moreLinkScreenInset
import cn.ixvalia.nikap.ui.rememberPageScrolling
import cn.ixvalia.nikap.ui.rememberTabsCovered
import cn.ixvalia.nikap.ui.tap
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

// 推荐展示卡片：火焰标识 + 标题行，下方为横向海报滚动条。
@Composable
fun HomeRecommendShowcase(
    movies: List<Movie>,
    modifier: Modifier = Modifier,
) {
    val colors = Cinema.colors
    val cardShape = RoundedCornerShape(22.dp)
    // Modifier order matters here: the outer top padding sits outside the clip, drawBehind and
    // background are confined to the rounded shape, and the inner padding comes after the border
    // so the content stays inside the frame.
    Column(
        modifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .clip(cardShape)
            // 暗黑：主题色渐变底纹；浅色沿用纯面板。
            .then(
                if (colors.dark) Modifier.drawBehind {
                    // Receives the theme colours as plain parameters, so the extension function
                    // does not need the composable colour scope.
                    darkCardBackground(colors.accent, colors.panel, colors.ink)
                } else Modifier.background(colors.panel)
            )
            .border(
                0.8.dp,
                if (colors.dark) colors.accent.copy(alpha = 0.22f) else colors.ink.copy(alpha = 0.06f),
                cardShape,
            )
            .padding(top = 10.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // 标题行：左侧火焰标识 + 标题，右侧留白。
        // 右侧内缩取更多链接的屏边内缩再减去 12dp。
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, end = moreLinkScreenInset - 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlameBadge()
            // 暗黑：纵向渐变（上浅蓝、下主题色）；浅色保留黑字。
            val titleBrush = if (colors.dark)
                // In light mode the two stops are the same colour, so the same brush-based
                // TextStyle path also draws a solid black title.
                Brush.verticalGradient(listOf(Color(0xFFB8DBFF), colors.accent))
            else
                Brush.verticalGradient(listOf(Color.Black, Color.Black))
            Text(
                tr("تەۋسىيە كىنولار"),
                style = TextStyle(brush = titleBrush, fontFamily = UyghurFont),
                fontSize = IosText.title3,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The trailing weighted Spacer takes all remaining width, so the badge and title stay
            // packed at the start of the row.
            Spacer(Modifier.weight(1f))
        }
        // 由可用宽度算出海报宽度，再交给海报滚动条。
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // edge matches the row's horizontal padding and gap matches the spacing between
            // posters, so the width formula below accounts for every pixel of the row.
            val edge = 12.dp
            val gap = 8.dp
            val step = 4.55f
            // step·poster + (step−1)·gap = maxWidth − 2·edge → poster = (maxWidth − 2·edge − 3.55·gap) / 4.55
            val poster = (maxWidth - 2f * edge - gap * (step - 1f)) / step
            // maxWidth is passed on as the viewport width, which the scroller needs to compute its
            // start scroll position.
            RecommendPosterScroller(movies, poster, gap, edge, maxWidth)
        }
    }
}

/**
 * Paints three layers in order, each over the one before: the diagonal gradient, then the thin
 * ovals, then the corner glow.
 */
private fun DrawScope.darkCardBackground(accent: Color, panel: Color, ink: Color) {
    // 斜向主题色渐变铺底。
    drawRect(
        Brush.linearGradient(
            listOf(accent.copy(alpha = 0.32f), panel.copy(alpha = 0.9f), accent.copy(alpha = 0.18f)),
            start = Offset(size.width, 0f),
            end = Offset(0f, size.height),
        ),
    )
    // 以左下角附近为圆心的同心椭圆细描边，透明度直接放进颜色。
    val n = 35
    // The stroke width is given in pixels, so 0.7 is multiplied by density to get about 0.7dp on
    // any screen.
    val stroke = Stroke(width = 0.7f * density)
    // Draws 34 ovals (i = 1..34), with ry = i·16dp and rx = 1.35·ry, so i = 1 gives 21.6dp × 16dp
    // half axes and i = 34 gives 734.4dp × 544dp.
    for (i in 1 until n) {
        val seed = (i * 16f) * density
        // rx、ry 为椭圆的横、纵半轴。
        val rx = seed * 1.35f
        val ry = seed
        // topLeft is the centre minus the half axes, so every oval is centred at 5% of the width
        // and 105% of the height, just below the bottom edge. Only arcs rising into the card are
        // seen.
        drawOval(
            color = ink.copy(alpha = 0.045f),
            topLeft = Offset(size.width * 0.05f - rx, size.height * 1.05f - ry),
            size = Size(rx * 2f, ry * 2f),
            style = stroke,
        )
    }
    // 右上角主题色光晕。
    drawRect(
        Brush.radialGradient(
            listOf(accent.copy(alpha = 0.35f), Color.Transparent),
            center = Offset(size.width, 0f),
            radius = 220f * density,
        ),
    )
}

// Gradient-filled flame that bobs vertically unless the tabs are covered.
// Uses Offscreen compositing so the SrcIn gradient tints only the flame glyph,
// not the Box background. In dark mode, a radial glow in the accent color sits
// behind the flame.
@Composable
private fun FlameBadge() {
    // The badge is 30×34dp, nudged vertically by the bob offset and then turned 12 degrees.
    val c = Cinema.colors
    val covered = rememberTabsCovered().value
    // The infinite transition is created only in the uncovered branch. While covered it leaves
    // composition and runs no frames, and on uncovering it starts again from 0.
    val bobOffset = if (covered) {
        0f
    } else {
        val t = rememberInfiniteTransition(label = "flame")
        // The offset goes from 0 to −2dp over 1800ms and back, so the flame rises 2dp and returns
        // in a 3.6-second cycle.
        t.animateFloat(0f, -2f, infiniteRepeatable(tween(1800), RepeatMode.Reverse), label = "f").value
    }
    val painter = rememberVectorPainter(NikapIcons.flame)
    Box(Modifier.width(30.dp).height(34.dp).offset(y = bobOffset.dp).rotate(12f), contentAlignment = Alignment.Center) {
        if (c.dark) {
            // drawCircle uses its default radius, half the smaller side (15dp), while the gradient
            // fades out over 27dp (0.9 × 30dp). The circle's edge is therefore cut before the glow
            // reaches full transparency, and the layer alpha dims the whole glow to 55%.
            Box(Modifier.size(30.dp).graphicsLayer { alpha = 0.55f }.drawBehind {
                drawCircle(
                    Brush.radialGradient(
                        listOf(c.accent, c.accent.copy(alpha = 0f)),
                        radius = size.width * 0.9f,
                    )
                )
            })
        }
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .shadow(0.dp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The glyph must be drawn first: SrcIn keeps the gradient only where the
                    // destination already has alpha, so drawing the rect before the content would
                    // tint nothing.
                    drawContent()
                    drawRect(
                        Brush.verticalGradient(listOf(Color(0xFFFFE59E), Color(0xFFF58F3D), Color(0xFFCC4729))),
                        blendMode = BlendMode.SrcIn
                    )
                }
        )
    }
}

// 推荐海报横列：先定位到起始位置，样本足够时循环慢速漂移。
@Composable
private fun RecommendPosterScroller(
    movies: List<Movie>,
    posterW: Dp,
    spacing: Dp,
    inset: Dp,
    viewport: Dp
) {
    // Shows the movies in reverse order in an LTR row. With more than five movies the row drifts
    // forever, otherwise it only jumps to its right end once.
    val colors = Cinema.colors
    val n = movies.size
    // 样本超过 5 部才循环：复刻三份，偏离一整段后无感跳回继续漂。
    val canLoop = n > 5
    val cycles = if (canLoop) 3 else 1
    // Keys stay unique across copies. For n = 6 the list runs from key 17 (copy 2, movie 5) down
    // to key 0 (copy 0, movie 0), so movie 0 of each copy is its rightmost poster.
    val posters = remember(movies) {
        // 每份副本编码为 cycle*n + i，整体倒序。
        ((0 until cycles).flatMap { c -> movies.mapIndexed { i, m -> c * n + i to m } }).reversed()
    }
    val state = rememberScrollState()
    val density = LocalDensity.current
    // stepPx is one poster plus one gap, the distance between the left edges of neighbouring
    // posters. For example, (67.6 + 8)dp at density 3 gives 226.8px.
    val stepPx = with(density) { (posterW + spacing).toPx() }
    val tilePosterPx = with(density) { posterW.toPx() }
    val insetPx = with(density) { inset.toPx() }
    val viewportPx = with(density) { viewport.toPx() }
    // 每秒漂移 0.32 个海报步长（px/s）。
    val drift = 0.32f * stepPx
    val tabsCovered by rememberTabsCovered()

    // 影片或海报宽度变化时重新定位并重启漂移。
    val keysSig = movies.map { it.id }
    // Keyed on the ids and the poster width, so a new list or a new width cancels the running
    // loop, re-positions the row and starts the drift again.
    LaunchedEffect(keysSig, posterW) {
        snapshotFlow { state.maxValue }.first { it > 0 }   // 等首次布局落定，maxValue 才非 0
        val cycleSpanPx = n * stepPx
        // In the looping case the viewport's right edge lands one inset past the last poster of
        // the middle copy (position 2n−1), which shows movie 0 of that copy at the right. Example:
        // n = 6, step 226.8, poster 202.8, inset 36, viewport 1080 gives 2494.8 + 36 + 202.8 + 36
        // − 1080 = 1689.6, truncated to 1689.
        val homePx = if (canLoop) (n * 2 - 1) * stepPx + insetPx + tilePosterPx + insetPx - viewportPx else state.maxValue.toFloat()
        state.scrollTo(homePx.toInt())
        // Five or fewer movies end the effect here, right after the jump to maxValue, so those
        // rows never drift.
        if (!canLoop) return@LaunchedEffect

        // lastNanos 0 means no previous frame was seen. pauseUntilNanos holds off drift after a
        // drag, and carryPx keeps the part of a pixel that has not been dispatched yet.
        var lastNanos = 0L
        var pauseUntilNanos = 0L
        var carryPx = 0f
        while (true) {
            // Resetting lastNanos makes the first frame after the tabs are uncovered measure no
            // elapsed time, so drift does not jump.
            if (tabsCovered) { delay(200); lastNanos = 0L; continue }
            // Each pass waits for the next frame, so the drift runs at the display's frame rate
            // and computes its movement from real elapsed time.
            withFrameNanos { now ->
                if (state.isScrollInProgress) {
                    // 用户正拖动 —— 其间逐帧延后“闲置时间”，手一松再过 1.2s 才漂。
                    pauseUntilNanos = now + 1_200_000_000L
                } else if (lastNanos > 0L && now >= pauseUntilNanos) {
                    // The frame gap is capped at 50ms, so after a stall the row moves at most 72.6
                    // × 0.05 ≈ 3.6px instead of jumping.
                    val dt = (now - lastNanos).coerceAtMost(50_000_000L)
                    carryPx += drift * (dt / 1_000_000_000f)
                    // Only whole pixels are dispatched. At 60fps about 1.21px builds up per frame,
                    // so 1px goes out each frame and the 0.21 rest adds an extra pixel about every
                    // fifth frame.
                    val step = carryPx.toInt()
                    if (step != 0) {
                        carryPx -= step
                        // The negative delta lowers the scroll value, moving the view toward the
                        // start of the row and bringing in posters from the left.
                        state.dispatchRawDelta(-step.toFloat())
                    }
                }
                // 偏离定位点超过半段时整段回拨，副本内容相同所以看不出跳变。
                val value = state.value.toFloat()
                val half = cycleSpanPx / 2f
                when {
                    // With cycleSpanPx 1360.8 and homePx 1689.6 the half span is 680.4, so the row
                    // jumps by one whole copy once the value drops below 1009.2 or rises above
                    // 2370.0.
                    value < homePx - half -> state.dispatchRawDelta(cycleSpanPx)
                    value > homePx + half -> state.dispatchRawDelta(-cycleSpanPx)
                }
                // Updated on every frame, during drags too, so the first drift step after a pause
                // measures only one frame gap.
                lastNanos = now
            }
        }
    }
    // 整段按 LTR 排布，RTL 下也保持同一顺序。
    Ltr {
        // The content gets the precomputed pixel-free Dp values, while all pixel arithmetic stays
        // in the effect above.
        RecommendPosterScrollerContent(state, inset, spacing, posters, posterW, colors)
    }
}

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
    // The padding comes after horizontalScroll, so the insets belong to the scrolled content. This
    // is why the home position above adds insetPx at both ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        // Each entry pairs the encoded copy index with its movie, and that index, not the movie,
        // is the composition key.
        indexedMovies.forEach { (index, movie) ->
            key(index) {
                // Keyed on the movie, so recompositions reuse the same click lambda for a given
                // movie.
                val onClick = remember(movie) {
                    { Nav.openMovie(movie) }
                }
                Column(
                    modifier = Modifier.width(cardWidth).tap(onClick),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A 67.6dp-wide poster becomes 96dp tall at the 1.42 ratio. The shadow is
                    // drawn with clip = false before the clip, so it shows outside the rounded
                    // corners while the poster itself is clipped.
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
                        // The poster fills the box first, and the episode badge, when the movie
                        // has one, is drawn over its bottom centre.
                        Poster(movie.image, Modifier.fillMaxSize())
                        movie.episodeBadge?.let {
                            PosterUpdateBadge(
                                text = it,
                                modifier = Modifier.align(Alignment.BottomCenter),
                            )
                        }
                    }
                    // The title is wrapped in AppDirection while the surrounding row stays under
                    // Ltr.
                    AppDirection {
                        // The fixed 16dp height and the poster's width keep every title the same
                        // size, so all cards in the row line up.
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

/**
 * Shows nothing when the list is empty or AppConfig.show turns the shelf off. Otherwise it shows a
 * header whose link pushes actorListLambda and a carousel sized from the measured width.
 */
@Composable
fun HomeActorShelf(actors: List<Actor>) {
    if (actors.isEmpty()) return
    if (!AppConfig.show("home_actor_shelf")) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HomeSectionHeader(tr("ئارتىسلار"), Modifier.padding(horizontal = 10.dp),
            tr("بارلىق"), moreLinkScreenInset - 10.dp) {
            Nav.push(actorListLambda)
        }
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
            // ActorWorksAction(it) is called first, and the value it returns is then invoked with
            // no arguments.
            ActorCarousel(actors, maxWidth) { ActorWorksAction(it)() }
        }
    }
}

// The actor carousel lays out actor cards in a row and,
// when there are more than four, scrolls them on an endless loop that pauses
// while the page is scrolling or the tabs are covered.
@Composable
private fun ActorCarousel(actors: List<Actor>, width: Dp, onSelect: (Actor) -> Unit) {
    val density = LocalDensity.current
    // Each card is its slot minus 8dp, which is the row's spacing, so card plus gap moves forward
    // by exactly one slot. Example: width 348dp gives 87dp slots, 79dp cards and 128dp card
    // height.
    val slotWidth = width / 4f
    val cardWidth = slotWidth - 8.dp
    val cardHeight = cardWidth * 1.62f
    val size = actors.size
    // 4 or fewer actors fit the row; anything more scrolls endlessly.
    val looping = size > 4
    // When looping, the slots hold three full sets, for example 21 slots for 7 actors. Otherwise
    // each actor gets one slot.
    val repeatCount = if (looping) size * 3 else size
    val scrollState = androidx.compose.foundation.rememberScrollState(0)
    val slotPx = with(density) { slotWidth.toPx() }
    val widthPx = with(density) { width.toPx() }
    // Both states are read through .value inside the frame loop, so each frame sees their current
    // values without restarting the effect.
    val pageScrolling = rememberPageScrolling()
    val tabsCovered = rememberTabsCovered()
    if (looping) {
        val ids = actors.map { it.id }
        LaunchedEffect(ids, width) {
            snapshotFlow { scrollState.maxValue }.first { it > 0 }
            val oneSet = size * slotPx
            // This puts the viewport's right edge at the end of the second set of slots, not
            // counting the 4dp row padding. Example: 7 actors, slotPx 261, oneSet 1827 and width
            // 1044 give scrollTo(2610).
            scrollState.scrollTo((oneSet * 2f - widthPx).toInt())
            var lastFrame = 0L
            var resumeAtNanos = 0L
            var carry = 0f
            // At density 3 this is 84px per second, and the 33ms cap limits one frame's step to
            // about 2.8px.
            val speedPerSecond = with(density) { 28.dp.toPx() }
            val maxFrameNanos = 33_000_000L
            while (true) {
                if (tabsCovered.value) {
                    // Лента под шторкой/диалогом — кадры не тратим впустую.
                    delay(200)
                    lastFrame = 0L
                    continue
                }
                withFrameNanos { frame ->
                    if (scrollState.isScrollInProgress || pageScrolling.value) {
                        resumeAtNanos = frame + 1_200_000_000L
                    } else if (lastFrame > 0L && frame >= resumeAtNanos) {
                        val dtSec = (frame - lastFrame)
                            .coerceAtMost(maxFrameNanos) / 1_000_000_000f
                        carry += speedPerSecond * dtSec
                        // As in the poster row, only the whole-pixel part is dispatched and the
                        // fraction stays in carry.
                        val step = carry.toInt()
                        if (step != 0) {
                            carry -= step
                            scrollState.dispatchRawDelta(-step.toFloat())
                        }
                    }
                    // Перемотка незаметной перестановкой ровно на шаблон
                    // повторения — без анимаций, контент идентичен.
                    val pos = scrollState.value.toFloat()
                    val lo = oneSet * 0.5f
                    val hi = oneSet * 1.5f
                    // With oneSet 1827 the window is 913.5..2740.5, one set wide around the
                    // middle, and a position outside it is folded back into it.
                    if (pos < lo || pos > hi) {
                        // Kotlin's % keeps the sign of the dividend, so a negative result needs
                        // one more oneSet. Example: pos 900 gives −13.5 + 913.5 = 900, then 2727,
                        // a delta of +1827. pos 2750 gives 9.5 + 913.5 = 923, a delta of −1827.
                        var np = (pos - lo) % oneSet + lo
                        if (np < lo) np += oneSet
                        scrollState.dispatchRawDelta(np - pos)
                    }
                    lastFrame = frame
                }
            }
        }
    }
    // Полоса прокрутки LTR — иначе в RTL-локали «вперёд» уезжало бы назад.
    Ltr { actorCarouselContent(looping, scrollState, cardHeight, repeatCount, actors, size, cardWidth, slotPx, widthPx, density, onSelect) }
}

// Content of the actor carousel: a row of actor cards, each tilted about the Y axis,
// lifted, scaled and faded by its distance from the centre of the viewport.
@Composable
private fun actorCarouselContent(
    scrollable: Boolean,
    scrollState: ScrollState,
    cardHeight: Dp,
    count: Int,
    actors: List<Actor>,
    actorCount: Int,
    cardWidth: Dp,
    slotPx: Float,
    viewportWidth: Float,
    density: Density,
    onActorClick: (Actor) -> Unit,
) {
    // Without looping the row is not scrollable, and the TopEnd alignment below pushes it to the
    // end of the box.
    val scrollModifier = if (scrollable) Modifier.horizontalScroll(scrollState) else Modifier
    // The extra 10dp of height covers the largest downward shift of a side card, 1.3 × 7dp =
    // 9.1dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp + cardHeight),
        contentAlignment = Alignment.TopEnd,
    ) {
        Row(
            modifier = scrollModifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Slots are filled in reverse gallery order; the layer effect depends on the slot.
            for (idx in 0 until count) {
                // Slots run from the highest gallery index to 0. For 21 slots and 7 actors, idx 0
                // gets gIdx 20 and actor 6, while the last slot gets gIdx 0 and actor 0.
                val gIdx = count - 1 - idx
                // The gallery index wraps modulo actorCount, so count may exceed the number of
                // actors and they repeat; actorCount must be positive.
                val actor = actors[gIdx % actorCount]
                // The gallery index is unique per slot even when actors repeat, so it serves as
                // the composition key.
                key(gIdx) {
                    Box(
                        contentAlignment = androidx.compose.ui.Alignment.TopStart,
                        modifier = Modifier
                            .width(cardWidth)
                            .height(cardHeight)
                            .graphicsLayer {
                                val rotationDegrees = 18.3f
                                val visibleRange = 1.3f
                                val edgeCutoff = 1.45f
                                val fadePool = 0.28f
                                // Centre of this card in the box, in pixels; a row that does not
                                // scroll sits at the end of the box.
                                val raw = 4.dp.toPx() + idx * slotPx + cardWidth.toPx() / 2f +
                                    (if (scrollable) 0f else viewportWidth - count * slotPx)
                                val scroll = if (scrollable) scrollState.value else 0
                                val halfViewport = viewportWidth / 2f
                                // -1 at the left edge, 0 at the centre, 1 at the right edge.
                                val linearPos = (raw - scroll - halfViewport) / halfViewport
                                // At −0.5 the card drops 3.5dp, turns 9.15°, scales to 0.95 and
                                // gets alpha 0.93. At the ±1.3 clamp it drops 9.1dp, turns about
                                // 23.8°, scales to 0.87 and gets alpha about 0.53.
                                val axisProgress = linearPos.coerceIn(-visibleRange, visibleRange)
                                translationY = kotlin.math.abs(axisProgress) * 7.dp.toPx()
                                rotationY = -axisProgress * rotationDegrees
                                val cardScale = 1f - kotlin.math.abs(axisProgress) * 0.1f
                                scaleY = cardScale
                                scaleX = cardScale
                                val off = kotlin.math.abs(linearPos)
                                // Cards with their centre more than 1.45 half-widths from the
                                // middle become fully transparent. Inside that range the fade
                                // depends on the clamped value, so it never goes below about 0.53.
                                alpha = if (off > edgeCutoff) 0f else (1f - fadePool * axisProgress * axisProgress).coerceIn(0f, 1f)
                                // The camera distance is scaled by screen density, so the 3D tilt
                                // looks the same on screens of any density.
                                cameraDistance = density.density * 9f
                            }
                            .tap { onActorClick(actor) },
                    ) {
                        ActorCard(actor, cardWidth)
                    }
                }
            }
        }
    }
}

/** 演员卡:竖图海报 + 从海报自动取色的通透渐变 */
@Composable
private fun ActorCard(actor: Actor, width: Dp) {
    // Draws a gradient card whose colours come from the avatar image, with the avatar, the name
    // and an optional region on top.
    val context = LocalContext.current
    // 每个演员取一次色,按 avatar 缓存;
    val tint = ActorTints.cache[actor.avatar] ?: ActorTints.fallback

    // Keyed on the avatar, so the effect runs once per image. It skips the load when a tint is
    // already cached or the avatar yields no URL.
    LaunchedEffect(actor.avatar) {
        if (ActorTints.cache.containsKey(actor.avatar)) return@LaunchedEffect
        val urlStr = JsonValue.url(actor.avatar) ?: return@LaunchedEffect
        val loader = SingletonImageLoader.get(context)
        // allowHardware(false) asks for a software bitmap, because hardware bitmaps cannot be read
        // pixel by pixel on the CPU.
        val request = ImageRequest.Builder(context).data(urlStr).allowHardware(false).build()
        val result = loader.execute(request)
        if (result is SuccessResult) {
            // The colour extraction runs on the Default dispatcher so it does not block the main
            // thread.
            val computed = withContext(Dispatchers.Default) { actorCardTint(result) }
            ActorTints.cache[actor.avatar] = computed
        }
    }
    // Both colours fade over 350ms, so a card switches smoothly from the fallback tint to the
    // computed one.
    val animTop by animateColorAsState(tint.first, tween(350), label = "t")
    val animBottom by animateColorAsState(tint.second, tween(350), label = "b")

    val cardShape = RoundedCornerShape(18.dp)
    Box(Modifier.width(width).fillMaxSize()) {
        Box(
            Modifier
                .padding(top = width * 0.20f)
                .fillMaxSize()
                .shadow(10.dp, cardShape,
                    ambientColor = animBottom.copy(alpha = 0.5f),
                    spotColor = animBottom.copy(alpha = 0.5f))
                .clip(cardShape)
                .background(Brush.verticalGradient(listOf(animTop, animBottom)))
                .background(
                    // 顶部高光 — 通透感
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.Transparent),
                        start = Offset.Zero, end = Offset(width.value * 1.3f, width.value * 1.3f * 1.6f)
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.18f), cardShape)
        )
        Column(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 圆角竖图海报
            val posterShape = RoundedCornerShape(14.dp)
            // For a 79dp card the avatar is 67dp wide and about 72.4dp tall. Its own tinted fill
            // shows while the image is loading.
            Box(
                Modifier.width(width - 12.dp).height((width - 12.dp) * 1.08f)
                    .shadow(6.dp, posterShape)
                    .clip(posterShape)
                    .background(animBottom.copy(alpha = 0.6f))
                    .border(1.5.dp, Color.White.copy(alpha = 0.45f), posterShape),
                contentAlignment = Alignment.TopStart
            ) { Poster(actor.avatar, Modifier.fillMaxSize()) }
            AppDirection {
                // 演员姓名（单行:水平紧凑时溢出省略）
                Text(
                    actor.name, color = Color.White, fontSize = IosText.caption, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
            // 地区(如有)
            if (actor.region.isNotEmpty()) Text(actor.region, color = Color.White.copy(alpha = 0.7f), fontSize = IosText.caption2, maxLines = 1)
        }
    }
}

// 把位图缩到 1x1 取平均色，生成一浅一深两个同色相的取色
internal fun tintOf(bmp: Bitmap): Pair<Color, Color> {
    // A filtered scale down to 1×1 blends the whole image into a single pixel, which serves as its
    // average colour.
    val px = Bitmap.createScaledBitmap(bmp, 1, 1, true).getPixel(0, 0)
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(px, hsv)
    // Saturation is boosted by 1.4 and clamped to 0.48..0.78. Example: 0.3 becomes 0.42, clamped
    // to 0.48, giving a light colour (same hue, 0.36, 0.88) and a dark one (same hue, 0.48, 0.5).
    val s = (hsv[1] * 1.4f).coerceIn(0.48f, 0.78f)
    return Color.hsv(hsv[0], s * 0.75f, 0.88f) to Color.hsv(hsv[0], s, 0.5f)
}

/** 首页短剧推荐牌：按封面取色，封面在右、渐变在左。 */
@Composable
fun HomeShortDramaShelf(movies: List<Movie>) {
    val colors = Cinema.colors
    val shape = RoundedCornerShape(22.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
    ) {
        // Only the first movie is shown, and its image supplies both the poster and the gradient
        // colours.
        val m = movies[0]
        val ctx = LocalContext.current
        // 取色底色默认用主题 CinemaGreen（统一主色）
        var grad by remember(m.image) { mutableStateOf(Cinema.green to Cinema.green) }
        LaunchedEffect(m.image) {
            grad = withContext(Dispatchers.IO) {
                // A failed load leaves the current colours in place.
                runCatching {
                    // The image is requested at only 64×90 pixels with a software bitmap, which is
                    // enough for colour sampling and keeps decoding cheap.
                    val req = ImageRequest.Builder(ctx).data(JsonValue.url(m.image)).size(64, 90)
                        .allowHardware(false).build()
                    actorCardTint(SingletonImageLoader.get(ctx).execute(req))
                }.getOrDefault(grad)
            }
        }
        // The weights split the width 1 : 0.65. For 336dp that is about 203.6dp of gradient and
        // 132.4dp for the poster area, all 160dp tall.
        Row(
            Modifier.clip(shape)
                .background(colors.elevated)
                .border(1.dp, colors.strong, shape).height(160.dp),
        ) {
            // 左侧 取色渐变背景
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(grad.first, grad.second)))
            )
            // 右侧 海报
            Box(
                Modifier.weight(0.65f).fillMaxHeight(),
                Alignment.CenterEnd,
            ) {
                // The outer poster box is 106dp wide and about 135.9dp tall at the 0.78 ratio. The
                // padding comes before the clip, so the image is inset by 5dp.
                Poster(m.image, Modifier.width(106.dp).aspectRatio(0.78f).padding(5.dp).clip(RoundedCornerShape(8.dp)))
            }
        }
    }
}

// Short-drama shelf body: a gradient panel with a title, a "more" link and a
// horizontally scrolling row of cards.
@Composable
internal fun BoxWithConstraintsScope.HomeShortDramaContent(
    shape: RoundedCornerShape,
    colors: CinemaColors,
    list: List<Movie>,
) {
    // 列表左右各一截 16dp 边白。
    val scrollEdgePad = 16.dp
    // The gap between cards is 12dp, while the 16dp edge padding sets the space before the first
    // card and after the last.
    val cardGap = 12.dp
    // 卡片固定同宽，约 3.5 张同屏可见。
    val cardWidth = (((maxWidth + 24.dp).value - 24f - 16f - 36f) / 3.5f).toInt().dp
    val lift = 16.dp
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(lift, shape, ambientColor = cinemaShadow(.55f), spotColor = cinemaShadow(.55f))
            .clip(shape)
            .background(Brush.linearGradient(
                listOf(colors.accent.copy(alpha = .18f), colors.panel.copy(alpha = .9f), colors.accent.copy(alpha = .08f))))
            .background(colors.background.copy(alpha = 0f))
            .drawBehind {
                // Draws 21 faint horizontal lines, including the top and bottom edges, one
                // twentieth of the height apart.
                for (i in 0..20) { val y = i * size.height / 20f
                    drawLine(colors.ink.copy(alpha = .025f), Offset(0f, y), Offset(size.width, y), .5f * density) }
                // A white sheen fades out over the top 44dp of the panel.
                drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = .07f), Color.Transparent),
                    endY = 44f * density), size = Size(size.width, 44f * density))
            }
            .border(1.dp, Brush.verticalGradient(
                listOf(Color.White.copy(alpha = .28f), colors.accent.copy(alpha = .25f),
                    Color.Black.copy(alpha = if (colors.dark) .45f else .12f))), shape)
    ) {
        // 标题与「更多」。
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 18.dp,
                    end = moreLinkScreenInset - 12.dp,
                    bottom = 14.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("خەتلىك فىلىملەر"), fontSize = IosText.title3, fontWeight = FontWeight.Bold, maxLines = 1, style = TextStyle(
                brush = if (colors.dark) Brush.horizontalGradient(listOf(Color(0xFFB8DBFF), colors.accent))
                    else Brush.horizontalGradient(listOf(Color.Black, Color.Black)), fontFamily = UyghurFont))
            // The weighted Spacer pushes MoreLink to the end of the row.
            Spacer(Modifier.weight(1f).width(8.dp))
            MoreLink { Nav.push(shelfMovLang) }
        }
        // 横向滚动的卡片列表，最多 10 张，顶对齐。
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = scrollEdgePad, top = 0.dp, end = scrollEdgePad, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(cardGap),
            verticalAlignment = Alignment.Top,
        ) {
            // The index passed to each card staggers its entrance animation.
            list.take(10).forEachIndexed { i, m ->
                ShortDramaCard(m, i, cardWidth)
            }
        }
    }
}

// Draws one short-drama card: an animated poster with an episode badge,
// gradient overlays, and the title and subtitle.
@Composable
private fun ShortDramaCard(movie: Movie, index: Int, width: Dp) {
  // Draws one 2:3 card that appears with a delayed spring animation and opens the movie when
  // tapped.
  val c = Cinema.colors
  val height = width * 1.5f
  val shape = RoundedCornerShape(16.dp)
  // Spring entry: каждая карточка появляется (alpha+translateY+rotationY) с задержкой по индексу.
  val appear = remember { Animatable(0f) }
  // Keyed on Unit, so the animation runs once when the card enters composition and not on
  // recompositions. The tenth card (index 9) waits 630ms before starting.
  LaunchedEffect(Unit) {
    delay(index * 70L)
    // A damping ratio below 1 lets the spring overshoot 1 slightly before settling, which adds a
    // small bounce to the tilt and lift.
    appear.animateTo(1f, spring(dampingRatio = 0.78f, stiffness = 140f))
  }
  Box(
    Modifier
      .width(width)
      .height(height)
      .graphicsLayer {
        // graphicsLayer comes before shadow, clip and border, so all of them fade, lift and tilt
        // together with the card.
        alpha = appear.value
        translationY = (1f - appear.value) * 24.dp.toPx()
        // rotationY 0..12° slight 3D tilt entry
        rotationY = (1f - appear.value) * 12f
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
      // AbsoluteAlignment keeps the badge at the top right in both LTR and RTL layouts.
      Box(Modifier.align(AbsoluteAlignment.TopRight)) { PosterUpdateBadge(episodeBadge, compact = true) }
    }
    // The top 30% stays clear, and from there the gradient darkens to 92% black at the bottom,
    // behind the text.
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
    // The text sits at the bottom start, over the darkest part of the gradient.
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
      // A blank subtitle leaves out its line entirely, so the title sits directly at the bottom.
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

/**
 * Shows a header and up to six movies in rows of three. The header link opens BrowseScreen with
 * the filters that were provided.
 */
@Composable
fun HomeCartoonShelf(title: String, movies: List<Movie>, category: String, initialType: String = "") {
    Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 区标题：left 分类名 + right「更多」chip → 进入独立的综合筛选页（BrowseScreen）。
        // 非空的 type 和 category（mov_lang）作为筛选条件带上。
        HomeSectionHeader(
            title, onViewAll = {
                Nav.push {
                    // The map is built only when the link is used. Empty type and category add no
                    // key, so both empty gives BrowseScreen an empty preset.
                    val preset: MutableMap<String, String> = mutableMapOf()
                    if (initialType.isNotEmpty()) preset["type"] = initialType
                    if (category.isNotEmpty()) preset["mov_lang"] = category
                    BrowseScreen(preset)
                }
            })
        // 内容最多 2 行 ×3 列，整区只看 6 部。
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Example: five movies give rows of 3 and 2 cards, and the indices 0..4 passed below
            // stagger their entrance.
            movies.take(6).chunked(3).forEachIndexed { row, rowMovies ->
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // row·3 + i gives the card's position across the whole grid, so the entrance
                    // delays keep growing across rows.
                    rowMovies.forEachIndexed { i, m ->
                        CartoonCard(m, row * 3 + i, Modifier.weight(1f))
                    }
                    // 末行不满 3 张 → 用空 Spacer 顶住，避免单张卡把整行拉满/居中
                    repeat(3 - rowMovies.size) {
                        // Each filler takes the same weight as a card, so a last row of two cards
                        // keeps the same card widths as a full row.
                        androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Shows a 2:3 poster with score, shade and optional episode badge, plus the title. It unfolds
 * upward from its bottom edge on first composition and opens the movie when tapped.
 */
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
        // Card index 5, the last of six, starts after 400ms.
        delay(index * 80L)
        appear.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 110f))
    }
    Column(
        modifier = modifier
            .graphicsLayer {
                alpha = appear.value
                translationY = (1f - appear.value) * 18.dp.toPx()
                // The card starts tilted 25° about the X axis and rises 18dp. With the pivot at
                // the bottom centre, it swings upright around its lower edge.
                rotationX = (1f - appear.value) * 25f
                transformOrigin = TransformOrigin(0.5f, 1f)
            }
            .tap { Nav.openMovie(movie) },
    ) {
        // The poster fills the card width with a height of 1.5 times that width. As in the
        // recommendation row, the shadow is applied before the clip.
        Box(
            Modifier.fillMaxWidth()
                .aspectRatio(2f / 3f)
                .shadow(8.dp, shape, ambientColor = cinemaShadow(0.4f), spotColor = cinemaShadow(0.4f))
                .clip(shape),
        ) {
            Poster(movie.image, Modifier.fillMaxSize())
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.60f),
                    ),
                ),
            )
            // AbsoluteAlignment keeps the score at the top left in both layout directions.
            PosterScore(score = movie.score, modifier = Modifier.align(AbsoluteAlignment.TopLeft))
            movie.episodeBadge?.let { badge ->
                PosterUpdateBadge(text = badge, modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
        // The title sits under the poster, outside the clipped and shaded area.
        MovieTitle(movie.title, 0.8f)
    }
}
