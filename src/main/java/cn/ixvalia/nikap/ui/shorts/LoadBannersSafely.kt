package cn.ixvalia.nikap.ui.shorts

// Loads the banners; any failure is ignored.
internal suspend fun loadBannersSafely() { runCatching { loadBanners() } }
