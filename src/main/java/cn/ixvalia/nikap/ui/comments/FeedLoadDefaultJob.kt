/*
 * Suspend lambda that loads the feed at a fixed path, passing only the path.
 */
package cn.ixvalia.nikap.ui.comments

private class FeedLoadDefaultJob(
    private val feed: CommentFeed,
    private val path: String,
) : suspend () -> Unit {
    override suspend fun invoke() = feed.load(path)
}
