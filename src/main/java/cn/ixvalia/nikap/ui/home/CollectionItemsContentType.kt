/*
 * Gives every index the same null content type, so all collection cards count as one kind.
 */
package cn.ixvalia.nikap.ui.home

/** 「电影系列」列表的 itemsIndexed 默认 contentType：总是 null。 */
class CollectionItemsContentType(
    private val items: List<MovieCollection>,
) : (Int) -> Any? {
    @Suppress("UNUSED_VARIABLE")
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        val item = items[index]
        return null
    }
}
