/*
 * Singleton holding one feed instance, created the first time the object is accessed.
 */
package cn.ixvalia.nikap.ui.hot

object HotStore {
    val feed = HotFeed()
}
