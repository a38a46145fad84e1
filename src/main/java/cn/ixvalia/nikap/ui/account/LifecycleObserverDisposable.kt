/*
 * Ties a lifecycle to one observer so that disposing the Compose effect detaches it.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Only the stored observer is removed.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
