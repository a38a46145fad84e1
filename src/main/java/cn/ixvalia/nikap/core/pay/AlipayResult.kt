/*
 * Outcome of an Alipay payment, where only Failed carries the SDK status and memo.
 */
package cn.ixvalia.nikap.core.pay

sealed class AlipayResult {
  data object Success : AlipayResult()
  data object Processing : AlipayResult()
  data object Cancelled : AlipayResult()
  data class Failed(val status: String, val memo: String) : AlipayResult()
}
