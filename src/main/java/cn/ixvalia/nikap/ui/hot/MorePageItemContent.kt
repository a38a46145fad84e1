/*
 * Renders one lazy-list row of the hot feed: it takes the item at index i, adds 16 dp of top
 * spacing, then shows a card. The card plays only when this screen is active and the shared active
 * id equals this item's feed id.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie

class MorePageItemContent(
    private val items: List<HotItem>,
    private val active: Boolean,
    private val muted: Boolean,
    private val open: (Movie) -> Unit,
    private val activeId: State<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        Column {
            Spacer(Modifier.height(16.dp))
            // Only the card whose feed id is currently active plays
            val playing = active && activeId.value == "feed-${item.id}"
            // Remembered per open callback and item, so the card keeps the same click lambda
            // across recompositions.
            val onOpen = remember(open, item) { { open(item.movie) } }
            NadirFeedCard(item, playing, muted, onOpen)
        }
    }
}
