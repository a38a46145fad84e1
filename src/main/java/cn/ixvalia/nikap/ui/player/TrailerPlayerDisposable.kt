/*
 * Ends a trailer player's Compose effect by calling saveTrailerPosition first, then detaching the
 * listener and releasing the player, so the position is saved while the player is still live.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class TrailerPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: TrailerPlayerListener,
    private val movieId: String,
    private val url: String,
    private val loading: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        saveTrailerPosition(player, movieId, url, loading)
        player.removeListener(listener)
        player.release()
    }
}
