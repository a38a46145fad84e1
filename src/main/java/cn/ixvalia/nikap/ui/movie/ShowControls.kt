package cn.ixvalia.nikap.ui.movie

/** 显示控件。 */
suspend fun showControls(state: ControlsState) = state.show()
