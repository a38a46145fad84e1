/*
 * Renders one notice row for a lazy-list index by looking up the item in items and marking it
 * expanded when its id is in the expanded list. The toggle and open callbacks pass the same shared
 * state lists, coroutine scope and context to the screen's helper functions, so changes they make
 * are seen by every row.
 */
package cn.ixvalia.nikap.ui.notices

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class NoticesScreenItemContent(
    private val items: List<NoticeItem>,
    private val expanded: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val mutableItems: SnapshotStateList<NoticeItem>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        val item = items[idx]
        NoticeRow(
            item = item,
            expanded = item.id in expanded,
            onToggle = { noticesScreenToggle(expanded, mutableItems, scope, item) },
            onOpen = { noticesScreenOpen(context, mutableItems, scope, expanded, item) },
        )
    }
}
