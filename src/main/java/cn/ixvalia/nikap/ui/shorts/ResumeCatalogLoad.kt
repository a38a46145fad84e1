/*
 * Delegates to loadResume and suspends until it returns, adding no error handling.
 */
package cn.ixvalia.nikap.ui.shorts

internal suspend fun resumeCatalogLoad() { loadResume() }
