/*
 * Holds one process-wide mutable pair, a recipient string and a Long, defaulting to empty and
 * zero.
 */
package cn.ixvalia.nikap.ui.account

/** 验证码倒计时单例。 */
internal object SmsState {
    var sentTo = ""
    var retryAt = 0L
}
