/*
 * Key function that returns null for any value it receives.
 */
package cn.ixvalia.nikap.ui.notices

private object NoticesScreenNullKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
