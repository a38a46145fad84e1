package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account

private class ResendCodeAction {
    /**
     * Returns the epoch-millis time at which the next resend is allowed.
     */
    suspend operator fun invoke(): Long {
        Account.sendCode(SmsState.sentTo)
        // Next resend is allowed one minute from now.
        SmsState.retryAt = System.currentTimeMillis() + 60_000L
        return SmsState.retryAt
    }
}
