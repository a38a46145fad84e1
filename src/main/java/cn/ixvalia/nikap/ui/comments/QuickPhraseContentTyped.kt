/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package cn.ixvalia.nikap.ui.comments

class QuickPhraseContentTyped(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(
        it: Int,
    ): Any? {
        return contentType(items[it])
    }
}
