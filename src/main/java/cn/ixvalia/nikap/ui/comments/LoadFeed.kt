/*
 * Loads the feed at path, leaving every other load parameter at its default.
 */
package cn.ixvalia.nikap.ui.comments

private suspend fun CommentFeed.loadFeed(path: String) {
    load(path = path)
}
