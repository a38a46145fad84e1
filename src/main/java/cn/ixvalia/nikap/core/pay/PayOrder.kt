/*
 * payOrder picks the channel from method (channel, else id) and reads order["payment"]. It then
 * tries, in order, the Alipay SDK, an Alipay cashier deep link, the WeChat SDK, an https redirect
 * or a QR code, and returns a PayResult. The private helpers read the first non-blank value among
 * aliased keys. They also check URLs before anything is opened.
 */
package cn.ixvalia.nikap.core.pay

import android.content.Context
import android.net.Uri
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.wechat.Wechat
import cn.ixvalia.nikap.core.wechat.WechatPayResult

/**
 * 按渠道路由并拉起订单支付。
 */
suspend fun payOrder(context: Context, method: Map<String, Any?>, order: Map<String, Any?>): PayResult {
  val channel = JsonValue.text(method["channel"]).trim()
    .ifEmpty { JsonValue.text(method["id"]).trim() }
    .lowercase()
  val pay = JsonValue.obj(order["payment"])
  // A missing or empty payment object leaves nothing to launch.
  if (pay.isEmpty()) return PayResult.Unsupported
  val type = pay.text("type").lowercase()

  if (channel == "alipay") {
    val orderString = pay.text("order_string", "orderString", "order_str", "order_info")
    // A value containing "://" is treated as a URL, not an SDK order string, so it skips the SDK
    // and is tried as a deep link.
    if (orderString.isNotEmpty() && !orderString.contains("://")) {
      return when (val r = Alipay.pay(context, orderString)) {
        AlipayResult.Success -> PayResult.Success
        AlipayResult.Processing -> PayResult.Pending
        AlipayResult.Cancelled -> PayResult.Cancelled
        is AlipayResult.Failed -> PayResult.Failed(r.status, r.memo)
      }
    }
    // The first key whose value passes cashier-link validation wins, and the keys are checked in
    // list order.
    val deeplink = listOf("app_url", "deeplink", "redirect_url", "pay_url").firstNotNullOfOrNull {
      alipayCashierUrl(pay.text(it))
    }
    if (deeplink != null) {
      // A failed launch is reported as "not_installed" with no message.
      return if (Alipay.openUrl(context, deeplink)) PayResult.Opened(deeplink) else PayResult.Failed("not_installed")
    }
    // No usable cashier deep link: fall back to the generic payment types below.
  }

  return when {
    // WeChat goes to its SDK when type is "app" or a prepay id is present under any of its
    // aliases.
    channel == "wechat" && (type == "app" || pay.text("prepayid", "prepayId", "prepay_id").isNotEmpty()) -> {
      when (val r = Wechat.pay(context, pay)) {
        WechatPayResult.Success -> PayResult.Success
        WechatPayResult.Cancelled -> PayResult.Cancelled
        is WechatPayResult.Failed -> PayResult.Failed(r.reason, r.message ?: "")
      }
    }
    type == "h5" || type == "redirect" -> {
      // redirect_url takes priority over pay_url, and the chosen value must pass the https check.
      val url = httpsUrl(pay.text("redirect_url").ifEmpty { pay.text("pay_url") })
      if (url == null) {
        PayResult.Unsupported
      } else if (Alipay.openUrl(context, url)) {
        PayResult.Opened(url)
      } else {
        PayResult.Failed("failed")
      }
    }
    type == "native" || type == "qr" -> {
      val code = pay.text("code_url").ifEmpty { pay.text("pay_url") }
      // The QR payload is capped at 2048 bytes in UTF-8, and an empty or longer code is
      // Unsupported.
      if (code.isNotEmpty() && code.toByteArray().size <= 2048) PayResult.Qr(code) else PayResult.Unsupported
    }
    else -> PayResult.Unsupported
  }
}

/**
 * Returns the first key's value that is non-empty after trimming, or "" if every key is blank or
 * absent.
 */
private fun Map<String, Any?>.text(vararg keys: String): String {
  for (key in keys) {
    val value = JsonValue.text(this[key]).trim()
    if (value.isNotEmpty()) return value
  }
  return ""
}

private fun alipayCashierUrl(value: String): String? {
  if (value.isEmpty() || value.toByteArray().size > 8192) return null
  val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
  if (uri.scheme?.lowercase() !in setOf("alipays", "alipay")) return null
  if (uri.host?.lowercase() != "platformapi") return null
  if (uri.path !in setOf("/startapp", "/startApp") || uri.userInfo != null) return null
  val hasAppId = runCatching { uri.getQueryParameters("appId").any { it.isNotEmpty() } }.getOrDefault(false)
  // The link is kept only when at least one appId query parameter is non-empty.
  return value.takeIf { hasAppId }
}

private fun httpsUrl(value: String): String? {
  if (value.isEmpty() || value.toByteArray().size > 8192) return null
  val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
  // Accepts only https URLs that have a host and no user info, within 8192 bytes.
  if (uri.scheme?.lowercase() != "https" || uri.host.isNullOrEmpty() || uri.userInfo != null) return null
  return value
}
