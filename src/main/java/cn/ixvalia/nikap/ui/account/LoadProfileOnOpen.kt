/*
 * Hands profile loading to Account.loadProfile; any exception reaches the caller unchanged.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account

/** 进入页面时拉取一次会员资料。 */
internal suspend fun loadProfileOnOpen() {
    Account.loadProfile()
}
