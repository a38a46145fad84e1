/*
 * Suspend lambda that loads the feed at a fixed path, passing false as load's second argument.
 */
package cn.ixvalia.nikap.ui.comments

private class FeedLoadJob(
    private val feed: CommentFeed,
    private val path: String,
) : suspend () -> Unit {
    override suspend fun invoke() = feed.load(path, false)
}
