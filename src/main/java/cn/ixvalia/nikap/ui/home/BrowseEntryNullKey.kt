/*
 * Supplies a key function that yields null whatever item it gets.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseEntryNullKey(): (Any?) -> Any? = { null }
