/*
 * Outcome of launching WeChat Pay: success, cancellation, or failure.
 */
package cn.ixvalia.nikap.core.wechat

/** 微信支付唤起结果。 */
sealed class WechatPayResult {
    data object Success : WechatPayResult()
    data object Cancelled : WechatPayResult()
    /**
     * message defaults to null here, unlike PayResult.Failed's empty string.
     */
    data class Failed(val reason: String, val message: String? = null) : WechatPayResult()
}
