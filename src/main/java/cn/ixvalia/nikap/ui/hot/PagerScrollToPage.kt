/*
 * Suspending action that animates the given pager to the page index fixed at construction.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.pager.PagerState

internal class PagerScrollToPage(private val pager: PagerState, private val page: Int) {
    suspend operator fun invoke() { pager.animateScrollToPage(page) }
}
