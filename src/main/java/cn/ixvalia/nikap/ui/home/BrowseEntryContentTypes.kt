/*
 * Maps each grid index to the content type of its item.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseEntryContentTypes(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }
