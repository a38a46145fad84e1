package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/** 截取当前帧。 */
suspend fun takeSnapshot(playerView: MutableState<PlayerView?>, playback: ShortPlayback, state: ControlsState) = snapshot(playerView.value, playback, state)
