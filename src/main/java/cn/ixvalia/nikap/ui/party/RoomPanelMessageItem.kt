/*
 * Renders one chat message row of a lazy list: it records which arguments changed, then either
 * draws the message at the given index as a Bubble or skips the whole group.
 */
package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class RoomPanelMessageItem(val theList: List<Any?>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        idx: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // A zero pair in the bits masked by 6 means the state is unknown, so the composer is asked
        // and either 4 (changed) or 2 (same) is recorded.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty`.or(
                if (`$composer`.changed(`$this$items`))
                    4
                else
                    2
            )
        }
        // The same check for idx, recorded as 32 or 16.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty`.or(
                if (`$composer`.changed(idx))
                    32
                else
                    16
            )
        }
        // Skips only when dirty masked with 147 equals 146, which needs both unchanged bits, 2 and
        // 16, to be set.
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Every element at idx must be a WatchParty.Message, or the cast throws.
            val m = theList[idx] as WatchParty.Message
            `$composer`.startReplaceGroup(-462717569)
            sourceInformation(`$composer`, "CN(m)*439@21156L9:WatchParty.kt#ficpbf")
            Bubble(m, `$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
