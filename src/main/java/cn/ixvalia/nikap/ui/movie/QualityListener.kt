/*
 * Media3 listener that copies the player's tracks and current video height into Compose state, so
 * composables reading them recompose on change; QualityListenerDisposable detaches it.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

// 画质标签显示当下真正播放的流高度：轨道或画面尺寸变化时用 videoFormat 的高度改写，
// 没有 videoFormat 时保留原值；轨道变化时同时记下新的轨道。
class QualityListener(
    private val player: ExoPlayer,
    private val tracksState: MutableState<Tracks?>,
    private val heightState: MutableIntState,
) : Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        tracksState.value = tracks
        // The height comes from the player's current format, not from the tracks argument.
        heightState.intValue = player.videoFormat?.height ?: heightState.intValue
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        heightState.intValue = player.videoFormat?.height ?: heightState.intValue
    }
}
