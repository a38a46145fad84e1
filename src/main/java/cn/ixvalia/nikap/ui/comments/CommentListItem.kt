/*
 * Draws one indexed entry of a lazy comment list: the comment's row with no parent, then an inline
 * reply block when it has replies. Reply feeds live in the caller-owned replyFeeds map, keyed by
 * comment id, and replyRevision is read into the replies' session string.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class CommentListItem(
    private val items: List<Comment>,
    private val feed: CommentFeed,
    private val like: (Comment, CommentFeed) -> Unit,
    private val reply: (Comment) -> Unit,
    private val menu: CommentMenuActions,
    private val replyFeeds: HashMap<String, CommentFeed>,
    private val session: String,
    private val replyRevision: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val comment = items[index]
        Column {
                // 根评论不传 parent。
                CommentRow(
                    comment,
                    null,
                    comment.id in feed.liking,
                    false,
                    onLike = remember(like, comment, feed) { { like(comment, feed) } },
                    onReply = remember(reply, comment) { { reply(comment) } },
                    menu = menu,
                )
                // 有回复则内嵌展开：每条评论按 id 各用一个独立 feed，同页两条评论的回复不串数据。
                if (comment.replyCount > 0) {
                    // Creates the feed on the first render of this id and reuses it on later
                    // renders.
                    val replyFeed = replyFeeds.getOrPut(comment.id) { CommentFeed() }
                    // Revision 3 with session "abc" gives "3|abc", so bumping the revision changes
                    // this string.
                    InlineReplies(
                        comment,
                        replyFeed,
                        session = "${replyRevision.intValue}|$session",
                        like,
                        reply,
                        menu,
                    )
                }
            }
    }
}
