/*
 * Checks an entered SMS code against the number that SmsState recorded as its destination.
 */
package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account

internal class VerifySmsAction {
    suspend operator fun invoke(code: String) = Account.verifySms(SmsState.sentTo, code)
}
