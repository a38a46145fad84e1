/*
 * Turns each lazy grid index into a cell by fetching that emoji from items and passing it and
 * onPick to EmojiCell.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EmojiPanelCell2(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        EmojiCell(items[i], onPick)
    }
}
