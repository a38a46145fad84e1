/*
 * Supplies a key function that returns null for every item.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseCollectionNullKey(): (Any?) -> Any? = { null }
