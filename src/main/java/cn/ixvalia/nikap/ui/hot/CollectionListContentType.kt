/*
 * Maps every row index to a null content type; out-of-range indexes throw.
 */
package cn.ixvalia.nikap.ui.hot

private class CollectionListContentType(
    private val items: List<HotItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
