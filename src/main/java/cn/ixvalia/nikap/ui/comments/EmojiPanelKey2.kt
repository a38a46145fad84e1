/*
 * Resolves a grid index to a key via the item stored there.
 */
package cn.ixvalia.nikap.ui.comments

private class EmojiPanelKey2(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
