/*
 * Binds a comment and its feed to a like callback, producing an action that takes no arguments.
 */
package cn.ixvalia.nikap.ui.comments

private class LikeAction(
    private val like: (Comment, CommentFeed) -> Unit,
    private val comment: Comment,
    private val feed: CommentFeed,
) : () -> Unit {
    override fun invoke() = like(comment, feed)
}
