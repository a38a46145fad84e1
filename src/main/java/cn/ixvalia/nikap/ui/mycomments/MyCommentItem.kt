/*
 * Renders the comment at index as a card whose delete and replies actions store that comment into
 * the shared deletingComment or threadComment state.
 */
package cn.ixvalia.nikap.ui.mycomments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.MyCommentItem(
    index: Int,
    items: List<MyComment>,
    deletingComment: MutableState<MyComment?>,
    threadComment: MutableState<MyComment?>
) {
    val comment = items[index]
    MyCommentCard(
        comment = comment,
        onDelete = remember(comment) { { deletingComment.value = comment } },
        onReplies = remember(comment) { { threadComment.value = comment } }
    )
}
