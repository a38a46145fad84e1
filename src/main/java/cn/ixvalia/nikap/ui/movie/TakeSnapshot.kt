package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView

import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import android.view.TextureView
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.agent.ImageExport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 截取当前帧。 */
suspend fun takeSnapshot(playerView: MutableState<PlayerView?>, playback: ShortPlayback, state: ControlsState) = snapshot(playerView.value, playback, state)

/** Saves the frame on screen to the gallery; the outcome shows as the player's toast. */
suspend fun snapshot(view: PlayerView?, playback: ShortPlayback, state: ControlsState) {
    // The player draws on a TextureView (layout shorts_texture_player), whose bitmap is the frame.
    val frame = if (playback.firstFrame) (view?.videoSurfaceView as? TextureView)?.bitmap else null
    if (view == null || frame == null) { state.toast = tr("رەسىمگە تارتىش مەغلۇپ بولدى"); return }
    val saved = withContext(Dispatchers.IO) { ImageExport.saveToGallery(view.context, frame, "nikap-${playback.movieId}") }
    state.toast = if (saved != null) tr("رەسىم ساقلاندى") else tr("رەسىمگە تارتىش مەغلۇپ بولدى")
}
