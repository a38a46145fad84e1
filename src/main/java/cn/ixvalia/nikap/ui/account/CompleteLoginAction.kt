/*
 * Finishes login with the given result and the number SmsState last recorded as the code's
 * destination.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account

internal class CompleteLoginAction {
    suspend operator fun invoke(result: Any?) {
        Account.completeLogin(result, SmsState.sentTo)
    }
}
