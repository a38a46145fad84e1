package cn.ixvalia.nikap.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Http {
    // One shared client for the whole process.
    val client: OkHttpClient by lazy {
        // Connecting fails after 15 s; a read stalled over 25 s fails.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    /** Run `request` off the main thread and return `(status, body)`. */
    suspend fun execute(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        // execute() blocks, hence the IO dispatcher. Error statuses come back as codes, network
        // failures throw, and the response is closed either way.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            response.code to body
        }
    }

    /** JSON request body, built with org.json. */
    fun jsonBody(map: Map<String, *>): RequestBody =
        JSONObject(map).toString().toRequestBody("application/json".toMediaType())
}
