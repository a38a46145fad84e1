/*
 * Turns a grid index into the content type of the item there.
 */
package cn.ixvalia.nikap.ui.comments

private class EmojiPanelContentType(
    private val contentType: (String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(i: Int): String = contentType(items[i])
}
