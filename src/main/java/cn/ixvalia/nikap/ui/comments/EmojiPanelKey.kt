/*
 * Maps a grid index to the key computed for that item.
 */
package cn.ixvalia.nikap.ui.comments

// key 由条目本身算出，而非列表下标。
private class EmojiPanelKey(private val key: (String) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
