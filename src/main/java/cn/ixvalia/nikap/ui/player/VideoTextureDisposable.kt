/*
 * Detaches the texture view from the playback's player when the disposable effect is disposed.
 */
package cn.ixvalia.nikap.ui.player

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

internal class VideoTextureDisposable(
    private val view: TextureView?,
    private val playback: ShortPlayback,
) : DisposableEffectResult {
    override fun dispose() {
        val v = view
        // A null view is skipped, and exceptions from clearing are caught.
        if (v != null) { try { playback.player.clearVideoTextureView(v) } catch (_: Exception) {} }
    }
}
