/*
 * Maps a list index to a key by applying key to that item.
 */
package cn.ixvalia.nikap.ui.comments

class QuickPhraseKeyed(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(
        it: Int,
    ): Any {
        return key(items[it])
    }
}
