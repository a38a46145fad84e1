/*
 * When the effect is disposed, hands the latest playback, movie and poster to
 * FloatingPlayback.handOff, skipping it if no movie is set.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.DisposableEffectResult

internal class FloatingHandOffDisposable(private val latest: HandOffState) : DisposableEffectResult {
    override fun dispose() {
        val playback = latest.playback
        val movie = latest.movie ?: return
        FloatingPlayback.handOff(playback, movie, latest.poster)
    }
}
