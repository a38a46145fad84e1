package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.DisposableEffectResult
import cn.ixvalia.nikap.ui.party.WatchParty
import cn.ixvalia.nikap.ui.player.FloatingPlayback
import cn.ixvalia.nikap.ui.player.NowPlaying
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/**
 * On exit: detach from the watch party and, unless the floating player owns the playback,
 * release the Now-Playing session and stop the player.
 */
internal class PlaybackDispose(private val playback: ShortPlayback?) : DisposableEffectResult {
    override fun dispose() {
        playback?.let { WatchParty.detach(it) }
        // If the floating player owns playback, the session and player keep running. The party
        // detach above happens either way.
        if (!FloatingPlayback.owns(playback)) {
            NowPlaying.detach(playback)
            playback?.stop()
        }
    }
}
