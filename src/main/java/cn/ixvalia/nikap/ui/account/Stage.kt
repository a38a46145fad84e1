package cn.ixvalia.nikap.ui.account

private enum class Stage {
    /**
     * Ordinals follow declaration order, from ENTERING to DONE.
     */
    ENTERING, VERIFYING, GATHER, MERGE, DONE
}
