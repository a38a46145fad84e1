/*
 * Suspends while CommentBlocklist blocks the author of the given comment.
 */
package cn.ixvalia.nikap.ui.comments

private suspend fun blockCommentAuthor(target: Comment) {
        CommentBlocklist.blockAuthor(target)
}
