/*
 * Shows a home-screen carousel of movie banners and opens the tapped banner's movie. With more
 * than one banner it loops without end and shows a row of dots marking the current banner. The
 * pager's effect records when a page settles, and the tap handler reads that time to ignore taps
 * that come just after a swipe. Layout is forced left-to-right inside, and right-to-left page
 * order comes back through reverseLayout.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

@Composable
fun HomeBanner(banners: List<MovieBanner>, modifier: Modifier = Modifier) {
    if (banners.isEmpty()) return
    // Keying on the id list rebuilds the pager state and timestamp when the set of banners
    // changes, so base and page count match the new size.
    key(banners.map { it.id }) {
        // 多于一条时循环轮播：页数放大，从中间的虚拟页起步，页号取模映射到真实条目
        val n = banners.size
        val loop = n > 1
        // For example, with n = 3, base is 30000 and the pager has 60000 pages, leaving about
        // 30000 swipes each way before an end is reached. A single banner uses page 0 only.
        val base = if (loop) n * 10_000 else 0

        val state = rememberPagerState(initialPage = base, pageCount = { if (loop) n * 20_000 else n })
        // RTL 下页序翻转，点阵与索引仍按逻辑顺序
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

        // The double modulo keeps the index non-negative when the page is below base: page 29999
        // with n = 3 gives (-1 % 3 + 3) % 3 = 2, the last banner.
        val current by remember { derivedStateOf { ((state.currentPage - base) % n + n) % n } }
        // 页面停稳时记录时间
        val lastMoveAt = remember { mutableLongStateOf(0L) }
        // snapshotFlow also emits the starting settled page, so the timestamp is set right away
        // and taps in the first 600ms are ignored too.
        LaunchedEffect(state) {
            snapshotFlow { state.settledPage }.collect { lastMoveAt.longValue = System.currentTimeMillis() }
        }

        // 内部强制 Ltr，方向由 reverseLayout 处理
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(modifier.fillMaxWidth().aspectRatio(2.2f)) {
                HorizontalPager(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1, // 预载相邻页
                    userScrollEnabled = loop, // 仅 1 条时不响应手势
                    reverseLayout = rtl,
                    key = { it },
                ) { page ->
                    val b = banners[((page - base) % n + n) % n]
                    Box(
                        Modifier.fillMaxSize().clip(RoundedCornerShape(20.dp)).tap {
                            // 不在滑动且距上次停稳至少 600ms 才跳转
                            if (!state.isScrollInProgress && System.currentTimeMillis() - lastMoveAt.longValue >= 600)
                                // Only id, caption and image come from the banner; the other
                                // arguments are fixed.
                                Nav.openMovie(Movie(b.id, b.caption, b.image, "", "", false, null))
                        },
                    ) {
                        Poster(b.image, Modifier.fillMaxSize())
                        // 底部渐变
                        Box(
                            Modifier.fillMaxSize().background(
                                Brush.verticalGradient(
                                    0.5f to Color.Transparent,
                                    1f to Color(0x4D000000),
                                ),
                            ),
                        )
                    }
                }

                // 点阵：当前页不透明，其余半透明
                if (loop) {
                    // Because this Row sits inside the forced Ltr scope, dots run left to right in
                    // logical order even when the pager is reversed.
                    Row(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(n) { i ->
                            val a = if (current == i) 1f else 0.45f
                            Box(Modifier.size(7.dp).clip(CircleShape).background(Color.White.copy(alpha = a)))
                        }
                    }
                }
            }
        }
    }
}
