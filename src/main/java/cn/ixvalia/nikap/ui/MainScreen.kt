/*
 * Builds the app's main screen: a tab host that picks its content by an integer tag, a floating
 * glass tab bar that changes that tag by tap or drag, and an overlay that draws the top route of
 * Nav's stack over the tabs. The visible tabs come from AppConfig.visibleTabs, and the saved tag
 * is reset to a visible one whenever it stops naming a visible tab. MainScreen gives the bar a
 * HazeState, provides bottom padding through LocalTabBarPadding, and installs Nav callbacks that
 * write the same selected state. FloatingTabBar keeps a finger position that moves its animated
 * pill and highlight, and commits a choice only when the finger lifts.
 */
package cn.ixvalia.nikap.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.ads.PopupAd
import cn.ixvalia.nikap.ui.ads.SplashAd
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/** Bottom padding that content should leave for the floating tab bar. Provided by MainScreen. */
val LocalTabBarPadding = staticCompositionLocalOf { 0.dp }

/**
 * Hosts the tabs, the pushed-route overlay and the launch ads, and owns the selected tab tag that
 * the bar and Nav's callbacks both write.
 */
@Composable
fun MainScreen() {
    // Load the config, then restore the signed-in account, once the UI is up.
    LaunchedEffect(Unit) {
        // Both calls run in one coroutine, so restore starts only after load has returned; keyed
        // on Unit, the effect runs once per entry into composition.
        AppConfig.load()
        Account.restore()
    }
    // Remembered once and returned for either selection state, so the browse icon changes only
    // through the tint Icon applies.
    val flame = rememberVectorPainter(image = NikapIcons.flame)  // single tinted glyph (Browse)
    // List order is the on-screen order, while the tag is what the when below switches on; browse
    // has tag 1 but is shown third.
    val tabs = listOf(
        Tab("home",    0, tr("باش بەت"), { sel -> painterResource(if (sel) R.drawable.tab_home_selected else R.drawable.tab_home_inactive) }),
        Tab("shorts",  2, tr("قىسقا فىلىم"), { sel -> painterResource(if (sel) R.drawable.tab_shorts_selected else R.drawable.tab_shorts_inactive) }),
        Tab("browse",  1, tr("قىزىق نۇقتا"),    { flame }),
        Tab("profile", 3, tr("مېنىڭ"), { sel -> painterResource(if (sel) R.drawable.tab_profile_selected else R.drawable.tab_profile_inactive) }),
    ).filter { it.key in AppConfig.visibleTabs }
    // Holds a tag, not a list index, and starts at 0, the home tab.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // If the saved tag names a hidden tab, the first visible tab wins: with only shorts and
    // profile visible and selected 0, selected becomes 2. With no visible tabs the tag is left
    // unchanged.
    if (tabs.none { it.tag == selected }) {
        if (tabs.isNotEmpty()) {
            selected = tabs.first().tag
        }
    }
    val colors = Cinema.colors
    // Keep the bar clear of the navigation bar: the fixed inset when the bar is small or absent,
    // otherwise 8dp above it.
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // For example, a 24dp navigation bar uses the fixed TabBarMetrics.BOTTOM, while a 48dp one
    // puts the bar 56dp from the bottom.
    val tabBottom = if (navBottom <= 34.dp) TabBarMetrics.BOTTOM else navBottom + 8.dp
    val hazeState = remember { HazeState() }
    // Glass surfaces read this tracker; it is marked covered while a route is pushed over the tabs.
    val glassTracker = remember { GlassScrollTracker() }
    // Keyed on emptiness, so the effect reruns only when the stack changes between empty and
    // non-empty, not on every push.
    LaunchedEffect(Nav.stack.isEmpty()) { glassTracker.covered.value = Nav.stack.isNotEmpty() }
    CompositionLocalProvider(LocalGlassScroll provides glassTracker) {
        // Alpha 0 hides the tabs but keeps them composed, so their state survives while a route is
        // shown.
        Box(modifier = Modifier.fillMaxSize()
            // Hide the tab content while a route is open.
            .graphicsLayer { alpha = if (Nav.stack.isEmpty()) 1f else 0f }
            .background(colors.background)) {
            Box(Modifier.fillMaxSize().glassBarSource(hazeState)) {
                // Bar height plus its bottom gap plus 8dp, so content scrolled to its end stops
                // 8dp above the bar.
                CompositionLocalProvider(LocalTabBarPadding provides TabBarMetrics.HEIGHT + tabBottom + 8.dp) {
                    GlassLayer(Modifier.fillMaxSize()) {
                        // A tag without a branch here shows no content.
                        when (selected) {
                            0 -> Screens.home()
                            2 -> Screens.shorts()
                            1 -> Screens.browse()
                            3 -> Screens.profile()
                        }
                    }
                }
            }
            // Drawing the bar only with at least one tab also keeps tabs.size above zero for
            // FloatingTabBar's width division.
            if (tabs.isNotEmpty()) {
                // Provided only around the bar, so this HazeState is visible to the bar and not to
                // the tab content.
                CompositionLocalProvider(LocalGlassState provides hazeState) {
                    // onSelect gets a tab's tag and writes it straight into selected.
                    FloatingTabBar(
                        tabs = tabs,
                        selected = selected,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = TabBarMetrics.SIDE, end = TabBarMetrics.SIDE, bottom = tabBottom),
                        onSelect = { selected = it },
                    )
                }
            }
        }
        // The topmost pushed route is drawn over the tabs and takes the taps its content leaves;
        // back pops it. Keyed on its depth, so a page pushed over the same screen gets state of its own.
        Nav.stack.lastOrNull()?.let { route ->
            BackHandler { Nav.back() }
            GlassLayer(Modifier.fillMaxSize().background(colors.background).pointerInput(Unit) {}) { key(Nav.stack.lastIndex) { route() } }
        }
    }

    // Splash ad until it finishes, then the popup ad.
    var coldLaunchShown by rememberSaveable { mutableStateOf(false) }
    // Saveable, so the splash does not replay when the activity is recreated; after it finishes,
    // PopupAd stays composed.
    if (!coldLaunchShown) {
        SplashAd { coldLaunchShown = true }
    } else {
        PopupAd()
    }
    // Let Nav switch tabs.
    LaunchedEffect(Unit) {
        // Switches to profile only when that tab is visible, and leaves any pushed routes in
        // place.
        Nav.showProfile = { if ("profile" in AppConfig.visibleTabs) selected = 3 }
        // Clears the route stack with Nav.reset before choosing the home tag.
        Nav.showHome = { Nav.reset(); selected = 0 }
    }
}

/** Marks the content as the blur source for the glass tab bar, on API 31 and above. */
private fun Modifier.glassBarSource(state: HazeState): Modifier =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) hazeSource(state) else this

/* ── Floating tab bar ──────────────────────────────────────── */

@Composable
private fun FloatingTabBar(
    tabs: List<Tab>,
    selected: Int,
    modifier: Modifier,
    onSelect: (Int) -> Unit,
) {
    val colors = Cinema.colors
    val tabView = LocalView.current
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val pillShape = RoundedCornerShape(50)
    // Requires a non-empty tabs list. Pill positions are measured from the start edge, because
    // offset follows layout direction, while pointer positions are physical x values from the
    // left.
    BoxWithConstraints(modifier
        .fillMaxWidth()
        .height(TabBarMetrics.HEIGHT)
        .softShadow(pillShape, dark = colors.dark)
        .liquidGlass(pillShape)) {
        val pillInset = TabBarMetrics.PILL_INSET
        // Tabs share the width left after the inset on both sides; a 360dp bar with a hypothetical
        // 6dp inset and 4 tabs gives 87dp per tab.
        val tabWidth = (maxWidth - pillInset * 2) / tabs.size
        // The pill is 10dp wider than a tab but never wider than the inner width, which is what a
        // single tab would otherwise exceed.
        val pillWidth = minOf(10.dp + tabWidth, maxWidth - pillInset * 2)
        // If selected is not among the tabs, indexOfFirst gives -1 and the pill rests on the first
        // tab.
        val selectedIndex = tabs.indexOfFirst { it.tag == selected }.coerceAtLeast(0)
        val barWidth = maxWidth
        // Finger x in pixels, in the Row's coordinates (already inside the inset); null whenever
        // no finger is down.
        var dragX by remember { mutableStateOf<Float?>(null) }
        var pressed by remember { mutableStateOf(false) }

        /** Index of the tab under x-coordinate [x] (content space), clamped to [0, count-1]. LTR: tab i
         *  occupies [i·tabWidth, … + tabWidth); RTL: the first tab sits on the far (visual) right,
         *  so the indices mirror. */
        fun indexAt(x: Float): Int {
            // Pixels become dp, are divided by the tab width, truncated and clamped; with 80dp
            // tabs, x = 170dp gives index 2, or 1 in RTL with four tabs.
            val i = (with(density) { x.toDp() } / tabWidth).toInt().coerceIn(0, tabs.size - 1)
            return if (isRtl) tabs.size - 1 - i else i
        }

        val dragIndex = dragX?.let { indexAt(it) }
        // Centre of the selected tab from the bar's start edge: index 2 with 80dp tabs gives the
        // inset plus 200dp, so a 90dp pill's left edge lands at the inset plus 155dp.
        val restCenter = selectedIndex * tabWidth + pillInset + tabWidth / 2
        val maxPillX = barWidth - pillInset - pillWidth
        // The clamp keeps the wider pill inside the inset: for index 0 the unclamped left edge is
        // 5dp before the inset and is pulled back to it.
        var pillTarget = (restCenter - pillWidth / 2).coerceIn(pillInset, maxPillX)
        // While dragging, the pill follows the finger.
        val dragPillX = dragX?.let { x ->
            val fingerX = with(density) { x.toDp() } + pillInset
            ((if (isRtl) barWidth - fingerX else fingerX) - pillWidth / 2).coerceIn(pillInset, maxPillX)
        }
        if (dragPillX != null) {
            pillTarget = dragPillX
        }
        val dragging = dragPillX != null
        // Stiffer and more damped while dragging so the pill tracks the finger; softer and
        // slightly bouncy when it settles on a tab.
        val pillX by animateDpAsState(
            pillTarget,
            spring(dampingRatio = if (dragging) 0.9f else 0.78f, stiffness = if (dragging) 2200f else 420f),
            label = "tabPill",
        )
        // Goes to 1 while a finger is down and springs back to 0; it scales the pill, adds its
        // drop shadow, blends its colour and fades in its rim.
        val lens by animateFloatAsState(
            if (pressed) 1f else 0f,
            spring(dampingRatio = 0.62f, stiffness = 520f),
            label = "tabLens",
        )
        val restColor = if (colors.dark) Color.White.copy(alpha = 0.13f) else Color.Black.copy(alpha = 0.075f)
        val lensColor = if (colors.dark) Color.White.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.55f)
        Box(
            Modifier
                .offset(x = pillX, y = pillInset)
                .size(pillWidth, TabBarMetrics.HEIGHT - pillInset * 2)
                .graphicsLayer {
                    // At full press the pill grows 12% wider and 28% taller around the layer's
                    // centre.
                    scaleX = lens * 0.12f + 1f
                    scaleY = lens * 0.28f + 1f
                }
                .drawBehind {
                    // Skips the shadow while the lens is nearly at rest.
                    if (lens > 0.01f) {
                        // Drawn before the clip, so it may paint outside the pill; being the
                        // pill's own size moved 3dp down, only a sliver below the fill shows.
                        drawRoundRect(
                            color = Color.Black.copy(alpha = lens * 0.1f),
                            topLeft = Offset(0f, 3.dp.toPx()),
                            size = size,
                            cornerRadius = CornerRadius(size.height / 2f),
                        )
                    }
                }
                .clip(pillShape)
                .background(lerp(restColor, lensColor, lens))
                .drawWithContent {
                    // The rim is stroked after the content so it lies on top of the blended fill.
                    drawContent()
                    if (lens > 0.01f) {
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color.White.copy(alpha = lens * 0.95f),
                                    Color.White.copy(alpha = lens * 0.25f),
                                )
                            ),
                            cornerRadius = CornerRadius(size.height / 2f),
                            style = Stroke(1.5.dp.toPx()),
                        )
                    }
                }
        )
        // The Row isn't clickable; its pointer input handles both taps and drags across the tabs.
        Row(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = pillInset)
            .pointerInput(tabs, selected, tabWidth) {
                // The keys restart this handler whenever tabs, selected or tabWidth change, so the
                // handler always uses current values.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    pressed = true
                    dragX = down.position.x
                    // Starts as the tab under the first touch, so a tap without movement selects
                    // that tab on release.
                    var entered = indexAt(down.position.x)
                    while (true) {
                        // Only the first finger is followed; if its change is missing from an
                        // event, the loop ends as if it had lifted.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        dragX = change.position.x
                        val i = indexAt(change.position.x)
                        if (i != entered) {
                            entered = i
                            tabView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)  // one tick per crossed tab
                        }
                        // Consuming every move keeps enclosing gesture handlers from also reacting
                        // to the drag.
                        change.consume()
                    }
                    pressed = false
                    dragX = null
                    // The choice is committed only here, on release, and onSelect is skipped when
                    // the finger ends on the tab already selected.
                    val tag = tabs[entered].tag
                    if (tag != selected) onSelect(tag)
                }
            }) {
            tabs.forEachIndexed { index, tab ->
                val isActive = if (dragIndex != null) index == dragIndex else tab.tag == selected
                val textColor = if (isActive) colors.tabActiveTitle else colors.tabInactive
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    // Icon and title both hang from the top edge at fixed offsets, 10dp and 39dp,
                    // rather than being centred in the bar.
                    Icon(
                        painter = tab.icon(isActive),
                        contentDescription = tab.title,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 10.dp)
                            .size(tab.iconSize),
                        tint = if (isActive) colors.tabActive else colors.tabInactive,
                    )
                    Text(
                        tab.title,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 39.dp),
                        color = textColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = UyghurFont,
                        lineHeight = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Soft elevation shadow drawn AROUND a shape: twelve stacked translucent rounded rects, each 1.6dp
 * larger than the last and offset 2dp down. A pill's rectangular layer shadow would peek past the
 * rounded corners; this radiates the falloff cleanly all the way round.
 */
private fun Modifier.softShadow(shape: Shape, dark: Boolean): Modifier = drawBehind {
    // Build a path from the shape's outline and clip it out (ClipOp.Difference) so the shadow
    // layers paint only OUTSIDE the shape.
    val outline = shape.createOutline(size, layoutDirection, this)
    // Only rounded and rectangular outlines add to the path; for any other outline the path stays
    // empty and nothing is clipped out.
    val shapePath = Path().apply {
        when (outline) {
            is Outline.Rounded -> addRoundRect(outline.roundRect)
            is Outline.Rectangle -> addRect(outline.rect)
            else -> Unit
        }
    }
    val canvasContext = drawContext
    val prevSize = canvasContext.size
    // The save is paired with the restore in finally, so the clip never reaches later drawing,
    // even if a draw call throws.
    canvasContext.canvas.save()
    try {
        canvasContext.transform.clipPath(shapePath, ClipOp.Difference)
        // Each layer's corner radius is this plus its growth, so every layer stays concentric with
        // the pill's rounded ends.
        val r = size.height / 2f   // pill radius
        val opacity = if (dark) 0.04f else 0.0045f
        // Alpha adds up where layers overlap: in dark mode all twelve cover the area right at the
        // edge, about 39% black in total, while the outermost ring gets only one layer at 4%.
        for (i in 1..12) {
            // Layer 12 reaches 19.2dp beyond the shape on each side before the 2dp downward shift.
            val grow = i * 1.6.dp.toPx()
            drawRoundRect(
                color = Color.Black.copy(alpha = opacity),
                topLeft = Offset(-grow, 2.dp.toPx() - grow),     // 2dp downward offset
                size = Size(size.width + grow * 2, size.height + grow * 2),
                cornerRadius = CornerRadius(r + grow),
            )
        }
    } finally { canvasContext.canvas.restore(); canvasContext.size = prevSize }
}
