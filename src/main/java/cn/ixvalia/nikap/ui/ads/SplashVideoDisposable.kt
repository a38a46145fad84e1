/*
 * Tears down a splash video player when its Compose effect is disposed: it detaches the listener
 * first, then releases the player.
 */
package cn.ixvalia.nikap.ui.ads

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class SplashVideoDisposable(
    private val player: ExoPlayer,
    private val listener: SplashVideoListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
