/*
 * Runs a forced refresh, keeping the refreshing flag true across the config reload, an optional
 * profile fetch and the reload of points and balance.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.ui.account.attempt

/** 「刷新」:强制重新加载配置 + 已登录时拉账号资料 + 重新拉最新积分/额度。 */
internal suspend fun refreshProfile(
    refreshing: MutableState<Boolean>,
    points: MutableState<String?>,
    agentBalance: MutableState<String?>,
) {
    refreshing.value = true
    try {
        AppConfig.load(true)
        if (Account.isLoggedIn()) attempt { Account.loadProfile() }
        loadNumbers(points, agentBalance)
    } finally {
        // Because this runs in finally, the flag is cleared even when a step throws.
        refreshing.value = false
    }
}
