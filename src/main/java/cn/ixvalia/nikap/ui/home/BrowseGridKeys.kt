/*
 * Maps each grid index to the key its item produces.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseGridKeys(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> key(items[i]) }
