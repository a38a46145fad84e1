/*
 * Bundles the report and block callbacks a comment menu invokes.
 */
package cn.ixvalia.nikap.ui.comments

internal class CommentMenuActions(
    val report: (Comment) -> Unit,
    val block: (Comment) -> Unit,
)
