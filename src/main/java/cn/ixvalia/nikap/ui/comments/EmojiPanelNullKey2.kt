/*
 * Returns null for every argument, whatever value is passed in.
 */
package cn.ixvalia.nikap.ui.comments

private object EmojiPanelNullKey2 : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? = null
}
