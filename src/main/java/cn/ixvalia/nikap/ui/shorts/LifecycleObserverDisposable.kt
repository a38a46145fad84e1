/*
 * On disposal, detaches the given observer from the given lifecycle, so it stops receiving events
 * once the effect leaves composition.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
