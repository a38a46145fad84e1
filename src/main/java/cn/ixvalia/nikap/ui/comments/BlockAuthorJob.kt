/*
 * Wraps blocking the given comment's author as a suspend lambda to run later.
 */
package cn.ixvalia.nikap.ui.comments

private class BlockAuthorJob(
    private val target: Comment,
) : suspend () -> Unit {
    override suspend fun invoke() = CommentBlocklist.blockAuthor(target)
}
