/*
 * Binds a comment to a reply callback so the reply can run without arguments.
 */
package cn.ixvalia.nikap.ui.comments

private class ReplyAction(
    private val reply: (Comment) -> Unit,
    private val comment: Comment,
) : () -> Unit {
    override fun invoke() = reply(comment)
}
