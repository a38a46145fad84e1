package cn.ixvalia.nikap.ui.comments

/**
 * Passes reset = false explicitly instead of using load's default.
 */
private suspend fun CommentFeed.loadFeedExplicit(path: String) {
    load(path = path, reset = false)
}
