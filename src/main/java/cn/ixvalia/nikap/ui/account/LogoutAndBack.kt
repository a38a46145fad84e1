/*
 * Logs out, then navigates back; if logout throws, navigation never happens.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.ui.Nav

/** 退出登录, 然后返回上一页。 */
internal suspend fun logoutAndBack() {
    Account.logout()
    Nav.back()
}
