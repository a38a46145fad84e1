/*
 * Supplies a key selector that ignores its argument and always returns null.
 */
package cn.ixvalia.nikap.ui.search

val DefaultItemKey: (Any?) -> Any? = { null }
