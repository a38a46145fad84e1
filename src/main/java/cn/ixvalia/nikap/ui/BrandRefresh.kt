/*
 * Pull-to-refresh container: a nested scroll connection turns leftover downward drag at the top of
 * the child content into a pixel gap, held in one float state. That state is read by the optional
 * content translation, the dot indicator and any descendant through LocalPullGap. Releasing with
 * the gap at or past the hold height calls beginRefresh, which springs the gap to the hold height,
 * calls onRefresh and waits for isRefreshing to turn false. It then shows a finish pulse, fades
 * the dots and springs the gap back to zero. The phase (Idle, Refreshing, Finishing) gates every
 * scroll callback, so the gap can't be dragged while a refresh runs.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.account.iosSpring
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The default returns 0f, so readers outside a BrandRefreshBox see no gap; a function is provided
 * so consumers read the current gap when they call it, for example inside a layout or graphics
 * block.
 */
val LocalPullGap = staticCompositionLocalOf<() -> Float> { { 0f } }

/**
 * The gap must reach this height to arm, and it rests at this height while refreshing.
 */
private val HoldHeight = 76.dp

@Composable
fun BrandRefreshBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    contentTop: Dp = 0.dp,
    moveContent: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val holdPx = with(LocalDensity.current) { HoldHeight.toPx() }
    val scope = rememberCoroutineScope()
    // Updated-state holders let the coroutine in beginRefresh and the remembered connection see
    // the latest isRefreshing and onRefresh, not the values from the first composition.
    val refreshNow by rememberUpdatedState(isRefreshing)
    val onRefreshNow by rememberUpdatedState(onRefresh)
    val gap = remember { mutableFloatStateOf(0f) }
    var phase by remember { mutableStateOf(RefreshPhase.Idle) }
    var armed by remember { mutableStateOf(false) }
    var dotsFading by remember { mutableStateOf(false) }
    // A one-slot holder for the running settle animation, so a new settle, a fresh drag or the
    // collapse animation can cancel it first.
    val snapJob = remember { arrayOfNulls<Job>(1) }

    // Cancels any running settle, then springs the gap from its current value to target with zero
    // starting velocity.
    fun settleTo(target: Float, stiffness: Float, ratio: Float) {
        snapJob[0]?.cancel()
        snapJob[0] = scope.launch {
            animate(
                initialValue = gap.floatValue,
                targetValue = target,
                initialVelocity = 0f,
                animationSpec = iosSpring(stiffness, ratio),
            ) { value, _ -> gap.floatValue = value }
        }
    }

    fun beginRefresh() {
        phase = RefreshPhase.Refreshing
        settleTo(holdPx, 0.3f, 0.8f)
        scope.launch {
            val startedAt = System.currentTimeMillis()
            onRefreshNow()
            // If the caller's isRefreshing has not yet turned true, the wait below would finish at
            // once; the short pause gives that state change time to arrive.
            delay(60)
            snapshotFlow { refreshNow }.first { !it }
            val refreshMs = System.currentTimeMillis() - startedAt
            // keep the indicator visible for at least 700 ms
            val rest = (700L - refreshMs).coerceAtLeast(0)
            if (rest > 0) delay(rest)
            phase = RefreshPhase.Finishing
            // The 500 ms covers the Finishing scale pulse; the 180 ms delay below matches the
            // dots' fade tween, so the gap closes only after the dots are invisible.
            delay(500)
            dotsFading = true
            delay(180)
            // Stops the spring toward the hold height so it can't fight the collapse animation.
            snapJob[0]?.cancel()
            animate(
                initialValue = gap.floatValue,
                targetValue = 0f,
                initialVelocity = 0f,
                animationSpec = iosSpring(0.38f, 0.9f),
            ) { value, _ -> gap.floatValue = value }
            phase = RefreshPhase.Idle
            armed = false
            dotsFading = false
        }
    }

    val connection = remember {
        object : NestedScrollConnection {
            /**
             * When the gap is open and the user drags up, the gap closes before the content
             * scrolls. Example: gap 40 px, dy -60 gives consumed -40, the gap becomes 0 and the
             * remaining -20 reaches the child.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                if (dy >= 0f) return Offset.Zero
                if (phase != RefreshPhase.Idle || gap.floatValue <= 0f) return Offset.Zero
                snapJob[0]?.cancel()
                val consumed = maxOf(0f, gap.floatValue + dy) - gap.floatValue
                gap.floatValue += consumed
                armed = gap.floatValue >= holdPx
                return Offset(0f, consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                // While busy, all leftover downward drag is consumed and the gap is left as it is.
                if (phase != RefreshPhase.Idle && dy > 0f) return Offset(0f, dy)
                if (dy <= 0f || phase != RefreshPhase.Idle) return Offset.Zero
                snapJob[0]?.cancel()
                // pulling gets harder the further the gap is stretched
                val resistance = 1f - (gap.floatValue / (holdPx * 4f)).coerceIn(0f, 0.8f)
                gap.floatValue += dy * 0.55f * resistance
                armed = gap.floatValue >= holdPx
                // The whole dy is reported as consumed, even though the gap grows by less.
                return Offset(0f, dy)
            }

            /**
             * On release, returning the full velocity keeps the content from flinging; an armed
             * pull starts a refresh, otherwise the gap springs shut.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (phase != RefreshPhase.Idle || gap.floatValue <= 0f) return Velocity.Zero
                if (armed) {
                    beginRefresh()
                } else {
                    armed = false
                    settleTo(0f, 0.35f, 0.9f)
                }
                return available
            }

        }
    }

    // Exposes a reader of the gap to everything inside the box.
    CompositionLocalProvider(LocalPullGap provides { gap.floatValue }) {
    Box(modifier = modifier.nestedScroll(connection)) {
        // Removing the overscroll effect keeps a stretch or glow from showing at the edge while
        // the gap is pulled.
        CompositionLocalProvider(LocalOverscrollFactory provides null) {
            Box(
                modifier = if (moveContent) {
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = gap.floatValue }
                } else {
                    Modifier.fillMaxSize()
                },
            ) {
                content()
            }
        }
        // Placed after the content, so the dots draw on top, offset down by contentTop.
        RefreshDots(
            gap = { gap.floatValue },
            holdPx = holdPx,
            phase = phase,
            armed = armed,
            fading = dotsFading,
            top = contentTop,
        )
    }
    }
}

/**
 * Dot indicator whose visible height equals the gap; it lights up to three dots as the pull
 * approaches the hold height, then waves while refreshing.
 */
@Composable
private fun RefreshDots(
    gap: () -> Float,
    holdPx: Float,
    phase: RefreshPhase,
    armed: Boolean,
    fading: Boolean,
    top: Dp,
) {
    val c = Cinema.colors
    val busy = phase != RefreshPhase.Idle

    val alpha by animateFloatAsState(
        targetValue = if (fading) 0f else 1f,
        animationSpec = tween(180),
        label = "dotsFade",
    )
    // Each time armed turns true while idle, the dots snap to 1.15 and spring back to 1; turning
    // false does nothing.
    val pop = remember { Animatable(1f) }
    LaunchedEffect(armed) {
        if (armed && !busy) {
            pop.snapTo(1.15f)
            pop.animateTo(1f, iosSpring(0.32f, 0.45f))
        }
    }
    val finishScale by animateFloatAsState(
        targetValue = if (phase == RefreshPhase.Finishing) 1.15f else 1f,
        animationSpec = iosSpring(0.3f, 0.6f),
        label = "dotsDone",
    )

    val rowH = 30.dp

    Box(
        Modifier
            .fillMaxWidth()
            .offset(y = top)
            .layout { measurable, constraints ->
                val height = gap().roundToInt().coerceAtLeast(0)
                val child = measurable.measure(
                    constraints.copy(minHeight = height, maxHeight = height),
                )
                layout(child.width, height) { child.place(0, 0) }
            }
            .clipToBounds()
            .graphicsLayer {
                this.alpha = alpha
            },
    ) {
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .height(rowH)
            .layout { measurable, constraints ->
                val child = measurable.measure(constraints)
                // The row sits at the bottom; once the gap is taller than the row, it moves up by
                // half the excess so it stays centred. Example: a 60 px excess moves it 30 px.
                val up = maxOf(0f, gap() - rowH.toPx()) / 2f
                layout(child.width, child.height) { child.place(0, -up.roundToInt()) }
            }
            .graphicsLayer {
                scaleX = pop.value * finishScale
                scaleY = pop.value * finishScale
            },
        contentAlignment = Alignment.Center,
    ) {
        // At half the hold height 1.5 truncates to 1 lit dot; all 3 light only at the hold height,
        // the same point where armed becomes true.
        val litCount = if (busy) {
            3
        } else {
            ((gap() / holdPx).coerceIn(0f, 1f) * 3f).toInt()
        }

        // The wave always runs, but it is applied only while Refreshing; the 120 ms start offsets
        // per index stagger the dots into a wave.
        val wave = rememberInfiniteTransition(label = "wave")
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            repeat(3) { index ->
                val lit = index < litCount
                val color by animateColorAsState(
                    targetValue = if (lit) c.accent else c.secondary.copy(alpha = 0.25f),
                    animationSpec = spring(),
                    label = "dotColor",
                )
                val scale by animateFloatAsState(
                    targetValue = if (lit) 1f else 0.75f,
                    animationSpec = iosSpring(0.25f, 0.6f),
                    label = "dotScale",
                )
                val waveLift by wave.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(380, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse,
                        initialStartOffset = StartOffset(index * 120),
                    ),
                    label = "dotWave",
                )
                val refreshing = phase == RefreshPhase.Refreshing
                Box(
                    Modifier
                        .size(8.dp)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            // Lifts each dot by up to 6 dp at the top of its wave.
                            translationY = if (refreshing) -6.dp.toPx() * waveLift else 0f
                        }
                        .background(color, CircleShape),
                )
            }
        }
    }
    }
}
