/*
 * Holds fixed composable content for the comments sheet as single lambda instances in one object.
 * The content includes the blocked-users screen, a paging spinner list item, the red block-user
 * menu label and icon, and the two emoji grid section headers.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.PagingSpinner

internal object ComposableSingletonsCommentsSheet {
  internal val blockedUsersScreen: @Composable () -> Unit = @Composable {
    BlockedUsersScreen()
  }

  /**
   * The LazyItemScope receiver lets this lambda be used directly as a lazy list item, with the
   * spinner 30 dp below the item's top.
   */
  internal val pagingSpinnerItem: @Composable LazyItemScope.() -> Unit = @Composable {
    PagingSpinner(modifier = Modifier.padding(top = 30.dp))
  }

  internal val blockUserMenuText: @Composable () -> Unit = @Composable {
    Text(
      text = tr("بۇ ئىشلەتكۈچىنى چەكلەش"),
      color = Color.Red
    )
  }

  /**
   * contentDescription is null because blockUserMenuText carries the label, and both use Color.Red
   * so the pair matches.
   */
  internal val blockUserMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Block,
      contentDescription = null,
      tint = Color.Red
    )
  }

  /**
   * The LazyGridItemScope receivers let these headers be used as emoji grid items; they differ
   * only in their tr text.
   */
  internal val recentEmojisHeader: @Composable LazyGridItemScope.() -> Unit = @Composable {
    EmojiSectionTitle(text = tr("يېقىندا ئىشلىتىلگەن"))
  }

  internal val allEmojisHeader: @Composable LazyGridItemScope.() -> Unit = @Composable {
    EmojiSectionTitle(text = tr("بارلىق چىراي ئىپادىلىرى"))
  }
}
