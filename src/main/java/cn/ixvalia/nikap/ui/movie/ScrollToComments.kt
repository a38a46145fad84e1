package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

/** Scrolls the page so the comments section is on screen. */
internal suspend fun scrollToComments(
    scrollState: ScrollState,
    commentsTop: MutableIntState,
) {
    // commentsTop is read when called and must already hold the section's offset.
    scrollState.animateScrollTo(commentsTop.intValue)
}
