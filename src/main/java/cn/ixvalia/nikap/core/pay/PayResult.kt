/*
 * Represents a payment outcome as a closed set that callers can match exhaustively with when.
 */
package cn.ixvalia.nikap.core.pay

/** 支付结果。 */
sealed class PayResult {
    data object Success : PayResult()
    data object Cancelled : PayResult()
    data object Pending : PayResult()
    data object Unsupported : PayResult()
    /**
     * message defaults to an empty string when only reason is known.
     */
    data class Failed(val reason: String, val message: String = "") : PayResult()

    /** 已打开的支付地址。 */
    data class Opened(val url: String) : PayResult()

    /** 要展示的二维码内容。 */
    data class Qr(val value: String) : PayResult()
}
