/*
 * Suspends while the owning feed records a like on the given comment.
 */
package cn.ixvalia.nikap.ui.comments

private suspend fun likeComment(owner: CommentFeed, comment: Comment) {
        owner.like(comment)
    }
