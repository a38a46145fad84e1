package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.rememberTabsCovered
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// 推荐海报横列：先定位到起始位置，样本足够时循环慢速漂移。
@Composable
private fun RecommendPosterScroller(
    movies: List<Movie>,
    posterW: Dp,
    spacing: Dp,
    inset: Dp,
    viewport: Dp
) {
    val colors = Cinema.colors
    val n = movies.size
    // 样本超过 5 部才循环：复刻三份，偏离一整段后无感跳回继续漂。
    val canLoop = n > 5
    val cycles = if (canLoop) 3 else 1
    val posters = remember(movies) {
        // 每份副本编码为 cycle*n + i，整体倒序。
        ((0 until cycles).flatMap { c -> movies.mapIndexed { i, m -> c * n + i to m } }).reversed()
    }
    val state = rememberScrollState()
    val density = LocalDensity.current
    val stepPx = with(density) { (posterW + spacing).toPx() }
    val tilePosterPx = with(density) { posterW.toPx() }
    val insetPx = with(density) { inset.toPx() }
    val viewportPx = with(density) { viewport.toPx() }
    // 每秒漂移 0.32 个海报步长（px/s）。
    val drift = 0.32f * stepPx
    val menuOpen by rememberTabsCovered()

    // 影片或海报宽度变化时重新定位并重启漂移。
    val keysSig = movies.map { it.id }
    LaunchedEffect(keysSig, posterW) {
        snapshotFlow { state.maxValue }.first { it > 0 }   // 等首次布局落定，maxValue 才非 0
        val cycleSpanPx = n * stepPx
        // Aligns the viewport's right edge with the end of the 2n-th tile plus both insets. For
        // example, n=6, step 100, inset 16, poster 90 and viewport 360 give
        // 11*100+16+90+16-360=862.
        val homePx = if (canLoop) (n * 2 - 1) * stepPx + insetPx + tilePosterPx + insetPx - viewportPx else state.maxValue.toFloat()
        state.scrollTo(homePx.toInt())
        if (!canLoop) return@LaunchedEffect

        var lastNanos = 0L
        var pauseUntilNanos = 0L
        var carryPx = 0f
        while (true) {
            // Resetting lastNanos makes the first frame after the menu closes measure no elapsed
            // time, so drift does not jump.
            if (menuOpen) { delay(200); lastNanos = 0L; continue }
            withFrameNanos { now ->
                if (state.isScrollInProgress) {
                    // 用户正拖动 —— 其间逐帧延后“闲置时间”，手一松再过 1.2s 才漂。
                    pauseUntilNanos = now + 1_200_000_000L
                } else if (lastNanos > 0L && now >= pauseUntilNanos) {
                    // Caps a frame gap at 50ms, so a stalled frame moves at most 0.05*drift.
                    val dt = (now - lastNanos).coerceAtMost(50_000_000L)
                    carryPx += drift * (dt / 1_000_000_000f)
                    // Only whole pixels are dispatched; the fraction carries over, since one
                    // frame's drift can be under 1px.
                    val step = carryPx.toInt()
                    if (step != 0) {
                        carryPx -= step
                        // A negative delta lowers state.value, moving toward the scroll start.
                        state.dispatchRawDelta(-step.toFloat())
                    }
                }
                // 偏离定位点超过半段时整段回拨，副本内容相同所以看不出跳变。
                val value = state.value.toFloat()
                val half = cycleSpanPx / 2f
                when {
                    value < homePx - half -> state.dispatchRawDelta(cycleSpanPx)
                    value > homePx + half -> state.dispatchRawDelta(-cycleSpanPx)
                }
                lastNanos = now
            }
        }
    }
    // 整段按 LTR 排布，RTL 下也保持同一顺序。
    Ltr {
        RecommendPosterScrollerBody(state, inset, spacing, posters, posterW, colors)
    }
}
