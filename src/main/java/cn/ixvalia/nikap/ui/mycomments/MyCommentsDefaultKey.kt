/*
 * A key function that returns null for any item it is given.
 */
package cn.ixvalia.nikap.ui.mycomments

private data object MyCommentsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
