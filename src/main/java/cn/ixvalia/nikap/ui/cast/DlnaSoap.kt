package cn.ixvalia.nikap.ui.cast

import cn.ixvalia.nikap.core.Http
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** UPnP SOAP calls on a renderer's AVTransport service (instance 0). */
object DlnaSoap {
    /** Sends [action] with the arguments in [body] and returns the response XML; a non-2xx reply throws. */
    suspend fun send(control: HttpUrl, service: String, action: String, body: String = ""): String {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:$action xmlns:u=\"$service\">" +
            "<InstanceID>0</InstanceID>$body</u:$action></s:Body></s:Envelope>"
        val request = Request.Builder().url(control)
            .header("SOAPACTION", "\"$service#$action\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        val (status, text) = Http.execute(request)
        if (status !in 200..299) throw IOException("$action: HTTP $status ${value("errorDescription", text)}")
        return text
    }

    /** Text of the first `<tag>` (any namespace prefix) in [xml], unescaped and trimmed; "" when absent. */
    fun value(tag: String, xml: String): String =
        Regex("<(?:[\\w.-]+:)?$tag(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?$tag>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")
            .orEmpty()

    fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    /** UPnP time "H:MM:SS"; 3725.4 gives "1:02:05". */
    fun clock(seconds: Double): String {
        val t = seconds.coerceAtLeast(0.0).toLong()
        return "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60)
    }

    /** Seconds of an "H:MM:SS[.fff]" time, or null (e.g. "NOT_IMPLEMENTED"). */
    fun seconds(clock: String): Double? {
        val parts = clock.split(':').map { it.trim().toDoubleOrNull() ?: return null }
        return if (parts.size == 3) parts[0] * 3600 + parts[1] * 60 + parts[2] else null
    }
}
