package cn.ixvalia.nikap.ui.shorts

// Loads the type 2 catalog lists into the catalog feed.
internal suspend fun loadCatalogList() {
    // The type is passed as the string "2", not an integer.
    ShortsStore.catalog.load("catalog/lists", mapOf("type" to "2"))
}
