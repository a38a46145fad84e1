/*
 * Turns a per-item key function into a key lookup by grid index.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseCollectionKeys(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> key(items[i]) }
