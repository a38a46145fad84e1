/*
 * Resolves a grid index to the content type computed for its item.
 */
package cn.ixvalia.nikap.ui.comments

private class EmojiPanelContentType2(
    private val contentType: (String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(i: Int): String = contentType(items[i])
}
