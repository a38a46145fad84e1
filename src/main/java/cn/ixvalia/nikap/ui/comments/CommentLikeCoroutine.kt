/*
 * Suspending helper that forwards a like for one comment to its feed.
 */
package cn.ixvalia.nikap.ui.comments

private suspend fun CommentLikeCoroutine(feed: CommentFeed, comment: Comment) {
    feed.like(comment)
}
