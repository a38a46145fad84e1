/*
 * Turns a key function that takes an index and a collection into one that takes only the index.
 */
package cn.ixvalia.nikap.ui.home

/** 「电影系列」列表的 itemsIndexed key（显式索引参数）。 */
class CollectionItemsKey(
    private val key: (Int, MovieCollection) -> Any,
    private val items: List<MovieCollection>,
) : (Int) -> Any {
    /**
     * The collection passed to key is read from items at the same index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
