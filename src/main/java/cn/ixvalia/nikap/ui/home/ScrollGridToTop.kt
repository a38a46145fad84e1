/*
 * Smoothly scrolls a lazy grid back to its first item.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridState

/** 网格平滑回到顶 */
internal suspend fun scrollGridToTop(grid: LazyGridState) {
    // Suspends until the animation finishes.
    grid.animateScrollToItem(0)
}
