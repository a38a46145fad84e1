/*
 * Waits for the press to end, whether lifted or cancelled, then calls whichever callback the State
 * holds at that moment.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State

/** 等待抬手（或取消）后调用当前的 onRelease 回调。 */
private suspend fun PressGestureScope.awaitReleaseAndInvoke(onReleaseState: State<() -> Unit>) {
    tryAwaitRelease()
    onReleaseState.value.invoke()
}
