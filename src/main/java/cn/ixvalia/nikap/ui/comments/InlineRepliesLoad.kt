/*
 * Suspend callable that ignores its scope and calls feed.load on the stored path, passing false as
 * the second argument.
 */
package cn.ixvalia.nikap.ui.comments

import kotlinx.coroutines.CoroutineScope

internal class InlineRepliesLoad(
    private val feed: CommentFeed,
    private val path: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        feed.load(path, false)
    }
}
