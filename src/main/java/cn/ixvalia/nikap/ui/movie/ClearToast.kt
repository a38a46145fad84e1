/*
 * Equal text counts as the same toast, so a repeated message clears at the first timer.
 */
package cn.ixvalia.nikap.ui.movie

import kotlinx.coroutines.delay

/** 轻提示 1.8 秒后自退 —— 期间已换成别的提示则保留。 */
suspend fun clearToast(state: ControlsState, msg: String) {
    delay(1800)
    if (state.toast == msg) state.toast = null
}
