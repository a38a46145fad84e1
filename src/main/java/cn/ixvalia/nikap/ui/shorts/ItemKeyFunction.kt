/*
 * Builds an item key by passing the index and its episode to key.
 */
package cn.ixvalia.nikap.ui.shorts

private class ItemKeyFunction(
    private val key: (Int, ShortEpisode) -> Any,
    private val items: List<ShortEpisode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
