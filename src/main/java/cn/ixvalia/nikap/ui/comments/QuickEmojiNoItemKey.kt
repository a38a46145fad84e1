/*
 * Stateless function that returns null whatever argument it receives.
 */
package cn.ixvalia.nikap.ui.comments

object QuickEmojiNoItemKey : (Any?) -> Any? {
    override fun invoke(
        p1: Any?,
    ): Any? {
        return null
    }
}
