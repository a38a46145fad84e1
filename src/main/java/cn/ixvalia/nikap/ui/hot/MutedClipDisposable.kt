/*
 * Lets HotVideo.release run as the disposal of a DisposableEffect that returns this object.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.runtime.DisposableEffectResult

class MutedClipDisposable(private val video: HotVideo) : DisposableEffectResult {
    override fun dispose() = video.release()
}
