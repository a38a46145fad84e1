/*
 * Per-item function that returns null for every item, whatever the item holds.
 */
package cn.ixvalia.nikap.ui.hot

object MorePageItemNullKey : (HotItem) -> Any? {
    override fun invoke(item: HotItem): Nothing? = null
}
