/*
 * Undoes the watch party's hold on a playback: disposing the effect calls WatchParty.detach with
 * that playback.
 */
package cn.ixvalia.nikap.ui.party

import androidx.compose.runtime.DisposableEffectResult
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

private class WatchPartyButtonDisposer(val playback: ShortPlayback) : DisposableEffectResult {
    override fun dispose() {
        WatchParty.detach(playback)
    }
}
