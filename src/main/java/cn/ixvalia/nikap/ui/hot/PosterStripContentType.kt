package cn.ixvalia.nikap.ui.hot

// No content type: always null.
internal class PosterStripContentType(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Null for every index, so all posters share one content type.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
