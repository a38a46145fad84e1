package cn.ixvalia.nikap.ui.comments

/**
 * Passes initial = false explicitly instead of using load's default.
 */
private suspend fun CommentFeed.loadFeedExplicit(path: String) {
    load(path = path, initial = false)
}
