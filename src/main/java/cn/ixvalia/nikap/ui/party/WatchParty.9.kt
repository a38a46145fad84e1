package cn.ixvalia.nikap.ui.party

import androidx.compose.runtime.MutableState

// Setters for the delegated text-field states of the entry panel, room panel and overlays.

private fun setEntryPanelText(state: MutableState<String>, text: String) {
    // Writing value schedules recomposition of every composable that reads this state.
    state.value = text
}

private fun setRoomPanelText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setOverlaysText(state: MutableState<String>, text: String) {
    state.value = text
}
