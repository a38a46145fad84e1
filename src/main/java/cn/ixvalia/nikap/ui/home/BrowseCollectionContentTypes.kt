/*
 * Adapts a per-item content-type function into a lookup by grid index.
 */
package cn.ixvalia.nikap.ui.home

private fun rememberBrowseCollectionContentTypes(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }
