/*
 * Reads the end callback from State when playback reaches the ended state, so the latest lambda
 * runs.
 */
package cn.ixvalia.nikap.ui.ads

import androidx.compose.runtime.State
import androidx.media3.common.Player

internal class SplashVideoListener(
    private val ended: State<() -> Unit>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) ended.value()
    }
}
