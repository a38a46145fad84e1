/*
 * Function object that ignores its argument and always returns null.
 */
package cn.ixvalia.nikap.ui.comments

private object EmojiPanelNullKey : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? = null
}
