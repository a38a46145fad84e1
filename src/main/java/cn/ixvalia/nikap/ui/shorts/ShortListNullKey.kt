/*
 * Key function that ignores its item and always returns null.
 */
package cn.ixvalia.nikap.ui.shorts

private object ShortListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
