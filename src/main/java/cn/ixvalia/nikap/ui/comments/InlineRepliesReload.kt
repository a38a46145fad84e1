/*
 * Suspend callable that ignores its scope and calls the one-argument feed.load on the stored path,
 * unlike the variant passing false.
 */
package cn.ixvalia.nikap.ui.comments

import kotlinx.coroutines.CoroutineScope

internal class InlineRepliesReload(
    private val feed: CommentFeed,
    private val path: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        feed.load(path)
    }
}
