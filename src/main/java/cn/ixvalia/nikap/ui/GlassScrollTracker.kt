package cn.ixvalia.nikap.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** 跟踪玻璃 chrome 的滚动状态和视频覆盖情况。 */
class GlassScrollTracker {
    /**
     * Compose state, so readers recompose when the scrolling flag changes.
     */
    internal val scrolling = mutableStateOf(false)

    /** 盖在视频上的 chrome 计数。 */
    internal val videos = mutableIntStateOf(0)

    /** 是否有玻璃 chrome 盖着视频。 */
    internal val covered = mutableStateOf(false)
}
