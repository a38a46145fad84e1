/*
 * Gives each index a null content type; an out-of-range index still throws.
 */
package cn.ixvalia.nikap.ui.shorts

private class ItemContentTypeFunction(private val items: List<ShortEpisode>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
