/*
 * Jumps the pager to target without animation, suspending until it is done.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollPagerTo(pager: PagerState, target: Int) {
    pager.scrollToPage(target)
}
