package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removes the observer when the effect leaves composition, ending lifecycle callbacks.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
