/*
 * Sends multipart POSTs of form fields and JPEG files to the comments API and returns the
 * response's data part, and also turns a content Uri into downscaled JPEG bytes. post sends with
 * the current access token; after a 401 it refreshes at most once and resends, invalidating the
 * account if the retry also gets 401. send builds one request whose headers depend on Youth,
 * Consent and the token, runs it through Http, and throws ServiceFailure for a non-2xx status, a
 * code other than "0", or a missing data key. jpeg runs on the IO dispatcher, returning null on
 * any exception.
 */
package cn.ixvalia.nikap.ui.comments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.core.DeviceInfo
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.Youth
import cn.ixvalia.nikap.core.tr

import java.io.ByteArrayOutputStream

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * multipart/form-data 上传.
 * 带 Account.accessToken, 401 时静默刷新一次重试.
 */
object CommentUpload {

    /** @return 响应的 data 段. HTTP 非 2xx 或 code 非 "0" -> ServiceFailure */
    suspend fun post(
        path: String,
        fields: Map<String, String>,
        files: List<Triple<String, String, ByteArray>>, // (字段名, 文件名, jpeg 字节)
    ): Any? {
        // The token is captured before the first send so the catch block can tell whether
        // Account.accessToken has changed since.
        val token = Account.accessToken
        try {
            return send(path, fields, files, token)
        } catch (failure: ServiceFailure) {
            // 401: 静默刷新一次重试
            if (failure.status != 401 || token == null) throw failure
            // Refresh only when the token is still the rejected one; if something else already
            // replaced it, the newer token is reused without another refresh.
            if (Account.accessToken == token) Account.refresh()
            val again = Account.accessToken
                ?: throw failure // 拿不到新 token -> 抛原 401
            try {
                return send(path, fields, files, again)
            } catch (failure2: ServiceFailure) {
                // A second 401 means the fresh token was also rejected, so the account is
                // invalidated before the error propagates.
                if (failure2.status == 401) Account.invalidate()
                throw failure2
            }
        }
    }

    /**
     * Makes exactly one request with no retry; the retry lives in post.
     */
    private suspend fun send(
        path: String,
        fields: Map<String, String>,
        files: List<Triple<String, String, ByteArray>>,
        token: String?,
    ): Any? {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((name, value) in fields) multipart.addFormDataPart(name, value)
        // Every file part is labelled image/jpeg, whatever its bytes hold.
        for ((field, fileName, bytes) in files) {
            multipart.addFormDataPart(
                field, fileName,
                bytes.toRequestBody("image/jpeg".toMediaType()),
            )
        }
        val builder = Request.Builder()
            .url("https://comments.example/api/v1/$path")
            .header("Accept", "application/json")
            .header("User-Agent", "Gazir-Android/1.0.0")
            .header("X-Client-Platform", "android")
        if (Youth.isOn()) builder.header("X-Youth-Mode", "1")
        // Device headers are sent only when Consent.agreed is set.
        if (Consent.agreed) {
            builder.header("X-Device-Model", DeviceInfo.model)
                .header("X-OS-Version", DeviceInfo.os)
                .header("X-App-Version", "1.0.0")
                .header("X-Device-ID", DeviceInfo.id)
        }
        // With a null token, no Authorization header is added and the request goes
        // unauthenticated.
        if (token != null) builder.header("Authorization", "Bearer $token")
        builder.post(multipart.build())

        val (httpCode, body) = Http.execute(builder.build())
        // The body is parsed before the status check so that error responses can supply their own
        // message.
        val root = JsonValue.obj(JsonValue.parse(body))
        // Both checks must pass: an HTTP 200 whose code is "1" still throws.
        if (httpCode !in 200..299 || JsonValue.text(root["code"]) != "0") {
            throw ServiceFailure(
                httpCode,
                JsonValue.text(root["message"] ?: root["msg"]).ifEmpty {
                    tr("HTTP {0}: \u0645\u06c7\u0644\u0627\u0632\u0649\u0645\u06d5\u062a \u0645\u06d5\u063a\u0644\u06c7\u067e \u0628\u0648\u0644\u062f\u0649.", httpCode)
                },
            )
        }
        // containsKey accepts an explicit null data, which is then returned as null.
        if (!root.containsKey("data")) {
            throw ServiceFailure(
                httpCode, tr("\u0645\u06c7\u0644\u0627\u0632\u0649\u0645\u06d0\u062a\u0649\u0631 \u062a\u0648\u063a\u0631\u0627 \u062c\u0627\u06cb\u0627\u0628 \u0642\u0627\u064a\u062a\u06c7\u0631\u0645\u0649\u062f\u0649."),
            )
        }
        return root["data"]
    }

    /** 图片压成 jpeg 字节. maxSide 为长边上限(像素) */
    suspend fun jpeg(context: Context, uri: Uri, maxSide: Int = 2048): ByteArray? =
        withContext(Dispatchers.IO) {
            try {
                val resolver = context.contentResolver
                // 先只读边界, 按 inSampleSize 解码
                val probe = BitmapFactory.Options()
                // Reads only the dimensions, without allocating pixels.
                probe.inJustDecodeBounds = true
                resolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, probe)
                }
                // A missing stream or a non-image leaves the dimensions unset, so the result is
                // null.
                if (probe.outWidth <= 0 || probe.outHeight <= 0) return@withContext null
                var sample = 1
                // The sample doubles while halving again stays at or above maxSide. For 5000x3000
                // with a maxSide of 2048, 5000/2=2500 gives sample 2, then 5000/4=1250 stops.
                while (max(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) {
                    sample *= 2
                }
                // The first stream was consumed by the probe, so the Uri is opened again.
                val decoded = resolver.openInputStream(uri)?.use { stream ->
                    val options = BitmapFactory.Options()
                    options.inSampleSize = sample
                    BitmapFactory.decodeStream(stream, null, options)
                } ?: return@withContext null

                // 长边压到 maxSide
                val finalBitmap = if (max(decoded.width, decoded.height) > maxSide) {
                    // Continuing the example, ratio 2048/2500 scales 2500x1500 to 2048x1228.
                    val ratio = maxSide.toFloat() / max(decoded.width, decoded.height)
                    Bitmap.createScaledBitmap(
                        decoded,
                        (decoded.width * ratio).toInt().coerceAtLeast(1),
                        (decoded.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                } else decoded

                ByteArrayOutputStream().use { out ->
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.toByteArray()
                }
            } catch (_: Exception) {
                // IO, permission and decode exceptions all collapse into null, the same as an
                // undecodable image.
                null
            }
        }
}
