/*
 * Gives a null content type for every valid list index.
 */
package cn.ixvalia.nikap.ui.search

internal class IndexedNullContentTypeAt(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing first makes an out-of-range index throw rather than return null.
        items[index]
        return null
    }
}
