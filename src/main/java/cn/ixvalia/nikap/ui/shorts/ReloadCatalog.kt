package cn.ixvalia.nikap.ui.shorts

/**
 * Unlike refreshCatalog, this leaves both the config and the loading flag untouched.
 */
private suspend fun reloadCatalog() {
    loadCatalog()
}
