/*
 * Reloads the catalog through loadCatalog without reloading AppConfig or changing any flag.
 */
package cn.ixvalia.nikap.ui.shorts

internal suspend fun reloadCatalog() {
    loadCatalog()
}
