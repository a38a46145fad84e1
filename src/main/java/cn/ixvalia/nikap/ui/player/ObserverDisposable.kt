/*
 * Wraps a lifecycle observer as a Compose disposable effect result, so disposing the effect
 * removes the observer from its lifecycle.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
