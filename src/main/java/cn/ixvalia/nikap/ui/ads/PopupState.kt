package cn.ixvalia.nikap.ui.ads

/** App-session state for popup ads (one popup decision per process). */
internal object PopupState {
    /**
     * Memory-only, so each new process starts undecided again.
     */
    var decided: Boolean = false
}
