/*
 * Adapts an index-based lazy grid item callback to a per-emoji one. Each index is looked up in
 * items and drawn by EmojiCell with onPick.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EmojiPanelCell(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        EmojiCell(items[i], onPick)
    }
}
