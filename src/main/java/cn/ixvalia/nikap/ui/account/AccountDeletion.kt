/*
 * Deletes the signed-in account on the server, then clears local login state and goes home; any
 * failure other than cancellation becomes text in the shared error state.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.ui.Nav
import java.util.concurrent.CancellationException

/** 删除当前会员账号 (`member/account/delete`, 带 `confirm: "DELETE"`).
 *
 *  成功后清除本地登录态并跳回主屏; 失败时留在本页并显示 [errorText] 给出的原因.
 *  取消照样重抛; busy 必定清除。 */
internal suspend fun deleteAccount(error: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        Account.request("member/account/delete", mapOf("confirm" to "DELETE"))
        Account.invalidate()
        Nav.showHome()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = errorText(e)
    } finally {
        // Runs on every path, including a rethrown cancellation, so busy never stays set.
        busy.value = false
    }
}
