/*
 * Enumerates five stages, from ENTERING to DONE.
 */
package cn.ixvalia.nikap.ui.account

internal enum class Stage {
    ENTERING, VERIFYING, GATHER, MERGE, DONE
}
