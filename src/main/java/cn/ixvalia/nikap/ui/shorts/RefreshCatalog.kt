/*
 * Sets the receiver flag to true, calls AppConfig.load(true), then loadCatalog, and finally clears
 * the flag.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.AppConfig

internal suspend fun MutableState<Boolean>.refreshCatalog() {
    value = true
    AppConfig.load(true)
    loadCatalog()
    // This line is reached only if both loads return normally, so an exception leaves the flag
    // true.
    value = false
}
