/*
 * The guards are checked only once, before the delay, so a panel opened during those three seconds
 * does not stop the hide.
 */
package cn.ixvalia.nikap.ui.movie

import kotlinx.coroutines.delay

/**
 * 控件显示时 3 秒后自动隐藏。正在拖动进度、调速 / 画质面板打开、输入中或调节面板打开时不倒数。
 */
suspend fun autoHideControls(state: ControlsState, keep: Boolean) {
    if (!state.visible || keep) return
    if (state.seeking || state.speedOpen || state.qualityOpen || state.composing || state.levelOpen != null) return
    delay(3000)
    state.visible = false
}
