/*
 * Every press waits for release. Then, if a boost set speed, the current player goes back to 1x
 * and speed is cleared to null.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 视频区域手势：单击播放/暂停；播放中长按 2 倍速，松开后恢复 1 倍。
 */
private class HotVideoAreaGestures(
    private val currentVideo: State<HotVideo?>,
    private val speed: MutableState<Float?>,
    private val togglePlay: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onPress = { offset ->
            tryAwaitRelease()
            if (speed.value != null) {
                currentVideo.value?.player?.setPlaybackSpeed(1f)
                speed.value = null
            }
        },
        onTap = { togglePlay() },
        onLongPress = {
            currentVideo.value?.let { video ->
                if (video.playing) {
                    // Only a playing video is sped up, so a long press while paused leaves speed
                    // null and its release changes nothing.
                    video.player.setPlaybackSpeed(2f); speed.value = 2f
                }
            }
        },
    )
}
