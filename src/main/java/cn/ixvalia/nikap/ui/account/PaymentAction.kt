/*
 * Turns a payment response map and a channel name into one of three actions: a redirect URL, a QR
 * payload, or Unsupported. resolve first scans four link fields for an Alipay platformapi/startapp
 * deeplink, which wins whatever the declared type is. Only when none matches does it branch on the
 * lowercased "type" field.
 */
package cn.ixvalia.nikap.ui.account

import android.net.Uri
import cn.ixvalia.nikap.core.JsonValue

/** 支付动作：校验 https 跳转或二维码；支付宝渠道只接受 platformapi/startapp 深链。 */
private sealed class PaymentAction {
    data class Redirect(val url: String) : PaymentAction()
    data class Qr(val value: String) : PaymentAction()
    data object Unsupported : PaymentAction()

    companion object {
        private fun text(map: Map<String, Any?>, key: String): String =
            JsonValue.text(map[key]).trim()

        private fun safeHttps(url: String): Boolean {
            if (url.length > 8192) return false
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
            return uri.scheme?.lowercase() == "https" &&
                !uri.host.isNullOrEmpty() && uri.userInfo == null
        }

        private fun alipayUrl(channel: String, raw: String): String? {
            if (channel != "alipay" || raw.length > 8192) return null
            val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            // Scheme and host compare case-insensitively, but the path must be exactly /startapp
            // or /startApp, and appId must be non-empty. The raw string is returned, not a
            // normalized one.
            if (scheme in setOf("alipays", "alipay") &&
                host == "platformapi" &&
                uri.path in setOf("/startapp", "/startApp") &&
                uri.getQueryParameter("appId")?.isNotEmpty() == true
            ) return raw
            return null
        }

        fun resolve(payment: Map<String, Any?>, channel: String): PaymentAction {
            // List order sets priority: app_url beats deeplink, then redirect_url, then pay_url.
            for (key in listOf("app_url", "deeplink", "redirect_url", "pay_url")) {
                alipayUrl(channel, text(payment, key))?.let { return Redirect(it) }
            }
            return when (text(payment, "type").lowercase()) {
                "qr" -> {
                    // pay_url is used only when code_url is blank after trimming. Payloads over
                    // 2048 characters become Unsupported.
                    val value = text(payment, "code_url").ifEmpty { text(payment, "pay_url") }
                    if (value.isNotEmpty() && value.length <= 2048) Qr(value)
                    else Unsupported
                }
                "redirect", "h5" -> {
                    val value = text(payment, "redirect_url").ifEmpty { text(payment, "pay_url") }
                    if (safeHttps(value)) Redirect(value) else Unsupported
                }
                else -> Unsupported
            }
        }
    }
}
