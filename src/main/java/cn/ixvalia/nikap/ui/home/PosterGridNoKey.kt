/*
 * Key function returning null for any item it is given.
 */
package cn.ixvalia.nikap.ui.home

private object PosterGridNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
