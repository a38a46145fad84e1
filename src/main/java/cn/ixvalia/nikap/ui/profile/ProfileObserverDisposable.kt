/*
 * Compose disposal handle that detaches a lifecycle observer from its owner when the effect is
 * disposed.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 观察者的移除句柄:dispose() 时 removeObserver。 */
class ProfileObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * After removal the observer gets no further lifecycle events.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
