package cn.ixvalia.nikap.ui.movie

/**
 * 复位控件面板状态：调速、画质、输入与调节面板全部收起；不在全屏时同时解锁并关闭纯音频。
 */
suspend fun resetControlsState(state: ControlsState, chrome: PlayerChrome) {
    state.speedOpen = false
    state.qualityOpen = false
    state.composing = false
    state.levelOpen = null
    // In full screen, lock and audio-only survive the reset, while the panel flags always clear.
    if (!chrome.fullScreen) {
        state.locked = false
        state.audioOnly = false
    }
}
