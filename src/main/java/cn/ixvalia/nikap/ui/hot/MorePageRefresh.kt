/*
 * Refresh action: it sets the refreshing flag, force-loads the app config, reloads the feed, then
 * clears the flag.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.AppConfig

internal class MorePageRefresh(private val feed: HotFeed, private val refreshing: MutableState<Boolean>) {
    suspend operator fun invoke() {
        refreshing.value = true
        AppConfig.load(true)
        feed.reload()
        refreshing.value = false
    }
}
