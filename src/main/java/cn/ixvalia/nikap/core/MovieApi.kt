/*
 * Sends one request to the movie service and unwraps its JSON envelope. The path picks the base
 * URL. Parameters go into a sorted query string for GET or into a form body for POST. Headers
 * carry the platform, the device maker, and the member token and youth flag when they apply. A
 * non-2xx status, an empty object or a "code" other than "200" raises ServiceFailure, using the
 * server's "msg" when present; otherwise the "data" field is returned as is.
 */
package cn.ixvalia.nikap.core

import android.os.Build
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object MovieApi {
    suspend fun request(
        path: String,
        parameters: Map<String, String> = emptyMap(),
        post: Boolean = false,
    ): Any? {
        val normalized = when {
            // Paths starting with "h5api/" keep their own prefix; any other path, such as "home",
            // becomes ".../v5/home".
            path.startsWith("h5api/") -> "https://cc.movies.example/$path"
            else -> "https://cc.movies.example/v5/$path"
        }
        val parsed = normalized.toHttpUrlOrNull()
            ?: throw ServiceFailure(0, tr("مۇلازىمېتىرغا ئۇلىنالمىدى، قايتا سىناڭ."))
        val url = if (post) {
            parsed
        } else {
            parsed.newBuilder().apply {
                // Sorting the keys gives the same map the same URL, whatever its insertion order.
                parameters.toSortedMap().forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
        }
        val builder = Request.Builder()
            .url(url)
            .header("platform", "android")
            .header("brand", Build.MANUFACTURER)
            .header("Accept", "application/json")
        Account.accessToken?.let { builder.header("X-Member-Token", it) }
        if (Youth.isOn()) builder.header("X-Youth-Mode", "1")
        if (post) {
            val body = FormBody.Builder()
            parameters.forEach { (key, value) -> body.add(key, value) }
            builder.post(body.build())
        }
        val (code, responseBody) = Http.execute(builder.build())
        val json = JsonValue.obj(JsonValue.parse(responseBody))
        // The body is parsed before the status check, so an error response's "msg" can be shown to
        // the user.
        if (code !in 200..299) {
            val message = JsonValue.text(json["msg"]).ifEmpty { tr("HTTP {0}: مۇلازىمېتىرغا ئۇلىنالمىدى، قايتا سىناڭ.", code) }
            throw ServiceFailure(code, message)
        }
        if (json.isEmpty()) throw ServiceFailure(code, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
        if (JsonValue.text(json["code"]) != "200") {
            val message = JsonValue.text(json["msg"]).ifEmpty { tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.") }
            throw ServiceFailure(code, message)
        }
        return json["data"]
    }
}
