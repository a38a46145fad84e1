package cn.ixvalia.nikap.ui.cast

import androidx.compose.runtime.DisposableEffectResult

/** Compose DisposableEffect#onDispose 返回的 [DisposableEffectResult]：在 effect 移除时调用 [Dlna.stopSearch]。 */
class StopSearchOnDispose : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() { Dlna.stopSearch() }
}
