package cn.ixvalia.nikap.ui.ads

/** Returns the splash ad to display right now, or null. */
suspend fun nextSplashAd(): AdItem? {
    // Within the cooldown, or after a failed load, the previously loaded slots are used.
    AdStore.load()
    return AdStore.nextToShow("splash")
}
