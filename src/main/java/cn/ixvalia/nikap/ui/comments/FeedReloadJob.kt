/*
 * Suspend lambda that reloads the feed by calling load with only the stored path.
 */
package cn.ixvalia.nikap.ui.comments

private class FeedReloadJob(
    private val feed: CommentFeed,
    private val path: String,
) : suspend () -> Unit {
    override suspend fun invoke() = feed.load(path)
}
