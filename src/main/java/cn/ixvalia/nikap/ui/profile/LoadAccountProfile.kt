/*
 * Suspending wrapper that loads the account profile through Account.loadProfile.
 */
package cn.ixvalia.nikap.ui.profile

import cn.ixvalia.nikap.core.Account

internal suspend fun loadAccountProfile() {
    Account.loadProfile()
}
