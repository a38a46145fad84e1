/*
 * Stateless singleton key function that returns null for every item it receives.
 */
package cn.ixvalia.nikap.ui.comments

private object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
