/*
 * On disposal, cancels whatever job and stops whatever playback the two states hold at that
 * moment, skipping either one when it is null.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class PlaybackDisposable(
    private val playbackJobState: MutableState<Job?>,
    private val playbackState: MutableState<ShortPlayback?>,
) : DisposableEffectResult {
    override fun dispose() {
        playbackJobState.value?.cancel()
        playbackState.value?.stop()
    }
}
