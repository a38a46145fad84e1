/*
 * Returned from a Compose DisposableEffect, so leaving composition removes the quality listener
 * from the player.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class QualityListenerDisposable(
    private val player: ExoPlayer,
    private val listener: QualityListener,
) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
