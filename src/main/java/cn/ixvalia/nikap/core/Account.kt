/*
 * Holds the app's single sign-in session as Compose-observable state and sends every account and
 * catalogue call. raw builds one HTTP request and unwraps the server's JSON envelope; request adds
 * the bearer token and, on a 401, refreshes once and retries; refresh and the login paths hand
 * token pairs to install, which persists them. epoch counts session generations: logins and
 * invalidate bump it, and calls in flight compare their captured value so results from an earlier
 * session are dropped. restoreTokens must run before restore, or restore finds no token and
 * returns; revision and contentEpoch let the UI observe session, membership and content changes.
 */
package cn.ixvalia.nikap.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.wechat.Wechat
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

object Account {
    /**
     * Preference key under which both tokens are stored newline-joined, access token first.
     */
    private const val TOKEN_KEY = "gazir.session.tokens"

    private val refreshLock = Mutex()
    /**
     * Session generation; a mismatch with a value captured before a suspend point means the
     * session was replaced meanwhile.
     */
    private var epoch = 0
    private var refreshToken: String? = null
    /**
     * Last revision seen from the server; empty until the first successful check.
     */
    private var contentRevision = ""

    var accessToken: String? by mutableStateOf(null)
            private set

    var memberId: String by mutableStateOf("")
            private set

    var username: String by mutableStateOf("")
            private set

    var avatarUrl: String by mutableStateOf("")
            private set

    var boundPhone: String? by mutableStateOf(null)
            private set

    var vipActive: Boolean by mutableStateOf(false)
            private set

    var vipEndAt: Long? by mutableStateOf(null)
            private set

    /** Bumps when the session or the membership state changes. */
    var revision by mutableIntStateOf(0)
            private set

    /** Bumps when the server reports a new content revision. */
    var contentEpoch by mutableIntStateOf(0)
            private set

    fun isLoggedIn(): Boolean = accessToken != null

    val scope: String
        get() =
                if (memberId.isEmpty()) "guest"
                else
                        "member-${memberId}"

    /**
     * Changes when the member or the content epoch changes, for example "member-42|3" becoming
     * "member-42|4".
     */
    val contentKey: String
        get() = "$scope|$contentEpoch"

    val vipNow: Boolean
        get() {
            if (!isLoggedIn() || !vipActive) return false
            // A missing end time with an active flag counts as membership without expiry.
            val end = vipEndAt ?: return true
            return end > System.currentTimeMillis() / 1000
        }

    val membershipActionTitle: String
        get() = if (vipNow) tr("ۋاقىت ئۇزارتىش") else tr("ئەزالىق ئېچىش")

    fun membershipStatus(nowSec: Long = System.currentTimeMillis() / 1000): String {
        if (!isLoggedIn() || !vipActive) return tr("سىز تېخى ئەزا ئەمەس")
        // An active membership without an end time yields a separate message instead of a
        // countdown.
        val remaining = (vipEndAt ?: return tr("ئەزالىق ۋاقتىنى يېڭىلاڭ")) - nowSec
        if (remaining <= 0) return tr("سىز تېخى ئەزا ئەمەس")
        // Days and hours round down, minutes round up with a floor of one: 90000 s gives 1 day,
        // 7200 s gives 2 hours, 61 s gives 2 minutes and 30 s gives 1 minute.
        return when {
            remaining >= 86_400 -> tr("قالغان ۋاقىت: {0} كۈن", remaining / 86_400)
            remaining >= 3_600 -> tr("قالغان ۋاقىت: {0} سائەت", remaining / 3_600)
            else -> tr("قالغان ۋاقىت: {0} مىنۇت", maxOf(1L, (remaining + 59) / 60))
        }
    }

    fun restoreTokens() {
        val parts = Prefs.string(TOKEN_KEY)?.split('\n') ?: return
        // Anything but exactly two parts with a non-empty access token leaves the in-memory
        // session untouched.
        if (parts.size == 2 && parts[0].isNotEmpty()) {
            accessToken = parts[0]
            refreshToken = parts[1]
        }
    }

    suspend fun raw(
        path: String,
        body: Map<String, Any?>? = null,
        token: String? = null,
        avatar: ByteArray? = null
    ): Any? {
        // v5 paths are used as given and others get an api/v1 prefix; the success code checked
        // below also differs between them.
        val v5 = path.startsWith("v5/")
        val base = "https://gazir-api.example/${if (v5) path else "api/v1/$path"}"
        val req = Request.Builder().url(base).header("Accept", "application/json")
            .header("User-Agent", DeviceInfo.USER_AGENT)
            .header("X-Client-Platform", "android")
        if (Youth.isOn()) req.header("X-Youth-Mode", "1")
        // Device details are only sent once consent is given.
        if (Consent.agreed) {
            req.header("X-Device-Model", DeviceInfo.model)
                .header("X-OS-Version", DeviceInfo.os)
                .header("X-App-Version", DeviceInfo.APP_VERSION)
                .header("X-Device-ID", DeviceInfo.id)
        }
        if (token != null) req.header("Authorization", "Bearer $token")
        // An avatar upload takes precedence over a JSON body; with neither, the request stays a
        // GET.
        if (avatar != null) {
            val multipart =
                MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
                    "file", "avatar.jpg", avatar.toRequestBody("image/jpeg".toMediaType())
                ).build()
            req.post(multipart)
        } else body?.let { req.post(Http.jsonBody(it)) }
        val (status, text) = Http.execute(req.build())
        val envelope = JsonValue.obj(JsonValue.parse(text))
        // Success needs both a 2xx status and the matching envelope code; a present but null data
        // field is returned as null, while a missing one is a failure.
        if (status in 200..299 && JsonValue.text(envelope["code"]) == (if (v5) "200" else "0")) {
            if ("data" !in envelope) {
                throw ServiceFailure(status, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
            }
            return envelope["data"]
        }
        // The error text falls back from message to msg and then to a status-based text.
        val message = JsonValue.text(envelope["message"] ?: envelope["msg"]).ifEmpty {
            tr("HTTP {0}: مۇلازىمەت مەغلۇپ بولدى.", status)
        }
        throw ServiceFailure(status, message)
    }

    suspend fun request(
        path: String,
        body: Map<String, Any?>? = null,
        avatar: ByteArray? = null
    ): Any? {
        // The generation and token are captured before the call so the retry logic can tell
        // whether another call changed the session meanwhile.
        val generation = epoch
        val token = accessToken
        try {
            return raw(path, body, token, avatar)
        } catch (error: ServiceFailure) {
            // Only a 401 on a request that carried a token is retried.
            if (error.status != 401 || token == null) throw error
            // The session was replaced while this call ran, so its failure is surfaced as
            // cancellation rather than as an error.
            if (generation != epoch) throw CancellationException()
            // If another caller already swapped the token, the new one is reused without another
            // refresh.
            if (accessToken == token) refresh()
            val next = accessToken
            if (generation != epoch || next == null) throw error
            return try {
                raw(path, body, next, avatar)
            } catch (retry: ServiceFailure) {
                // A second 401 in the same session ends it.
                if (retry.status == 401 && generation == epoch) invalidate()
                throw retry
            }
        }
    }

    suspend fun refresh() {
        // The mutex lets only one refresh run at a time.
        refreshLock.withLock {
            val token = refreshToken
                ?: throw ServiceFailure(401, tr("ئاۋۋال كىرىڭ."))
            val generation = epoch
            try {
                val data = raw("auth/refresh", mapOf("refresh_token" to token))
                // A refresh that finishes after the session was replaced is discarded.
                if (generation == epoch) install(data)
            } catch (error: ServiceFailure) {
                // Only 401 or 403 clear the session; other failures keep the tokens so a later
                // attempt can refresh.
                if ((error.status == 401 || error.status == 403) && generation == epoch) {
                    invalidate()
                }
                throw error
            }
        }
    }

    private fun install(data: Any?) {
        val fields = JsonValue.obj(data)
        val access = JsonValue.text(fields["access_token"])
        val refresh = JsonValue.text(fields["refresh_token"])
        // Validation runs before any assignment, so a partial response never overwrites the stored
        // pair.
        if (access.isEmpty() || refresh.isEmpty()) {
            throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
        }
        accessToken = access
        refreshToken = refresh
        // Same newline format that restoreTokens splits.
        Prefs.put(TOKEN_KEY, "$access\n$refresh")
        revision++
    }

    suspend fun sendCode(phone: String) {
        raw("auth/sms/send", mapOf("phone" to phone))
    }

    suspend fun login(phone: String, code: String = "", password: String? = null) {
        val data = if (password == null) {
            raw("auth/sms-login", mapOf("phone" to phone, "code" to code))
        } else raw("auth/password-login", mapOf("phone" to phone, "password" to password))
        completeLogin(data, phone)
    }

    /**
     * Returns the login data without installing it; completeLogin finishes the sign-in.
     */
    suspend fun verifySms(phone: String, code: String): Any? =
        raw("auth/sms-login", mapOf("phone" to phone, "code" to code))

    suspend fun loginWechat(code: String) {
        val data = raw("auth/wechat/app-login", mapOf("code" to code))
        // Bumped before install so calls still running from the previous session discard their
        // results.
        epoch++
        install(data)
        loadProfile()
    }

    suspend fun completeLogin(data: Any?, phone: String) {
        epoch++
        install(data)
        loadProfile()
        // "13812345678" becomes "138****5678"; a value shorter than seven characters is kept as
        // is.
        val masked = phone.trim().let {
            if (it.length < 7) it else "${it.take(3)}****${it.takeLast(4)}"
        }
        // Cached per member so loadProfile can fall back to it when the profile omits the phone.
        if (masked.isNotEmpty() && memberId.isNotEmpty()) {
            Prefs.put("gazir.profile.phone.$memberId", masked)
            if (boundPhone.isNullOrEmpty()) boundPhone = masked
        }
    }

    suspend fun loadProfile() {
        val generation = epoch
        // Sent through request so an expired token is refreshed first.
        val profile = JsonValue.obj(request("auth/me"))
        if (JsonValue.text(profile["id"]).isEmpty()) {
            throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
        }
        if (generation != epoch) throw CancellationException()
        memberId = JsonValue.text(profile["id"])
        username = JsonValue.text(profile["nickname"] ?: profile["username"])
        avatarUrl = JsonValue.text(profile["avatar_url"])
        val phone =
            listOf("phone_masked", "phone", "mobile").firstNotNullOfOrNull {
                JsonValue.text(profile[it]).trim().takeIf(String::isNotEmpty)
            }
        val key = "gazir.profile.phone.$memberId"
        // A phone from the profile wins and is cached; an explicit phone_bound false clears the
        // cache; otherwise the cached value is used.
        val bound = when {
            phone != null -> {
                val masked =
                    if (phone.length < 7 || '*' in phone) phone
                    else "${phone.take(3)}****${phone.takeLast(4)}"
                Prefs.put(key, masked)
                masked
            }

            profile["phone_bound"] != null && !JsonValue.bool(profile["phone_bound"]) -> {
                Prefs.remove(key)
                null
            }

            else -> Prefs.string(key)
        }
        boundPhone = bound
        val wasVip = vipActive
        val wasEnd = vipEndAt
        vipActive = JsonValue.bool(profile["vip_active"])
        // The end time is read as seconds; zero, negative, unparsable or out-of-range values
        // become null.
        val end = JsonValue.text(profile["end_vip_time"]).toDoubleOrNull() ?: 0.0
        vipEndAt = if (end > 0 && end < 4_102_444_800.0) end.toLong() else null
        // Only a membership change bumps the revision.
        if (wasVip != vipActive || wasEnd != vipEndAt) revision++
    }

    suspend fun restore() {
        if (accessToken == null) return
        // Failures are ignored, so restored tokens stay in place even if the profile cannot load.
        runCatching { loadProfile() }
    }

    suspend fun logout() {
        // The server call may fail; the local session is cleared regardless.
        runCatching { request("auth/logout", emptyMap()) }
        invalidate()
    }

    fun invalidate() {
        // The persisted tokens are removed first, so a restart cannot restore a session cleared
        // here.
        Prefs.remove(TOKEN_KEY)
        epoch++
        accessToken = null
        refreshToken = null
        memberId = ""
        username = ""
        avatarUrl = ""
        boundPhone = null
        vipActive = false
        vipEndAt = null
        revision++
    }

    /** A `v5/` catalogue call through this host, as an object. */
    suspend fun requestObject(path: String): Map<String, Any?> = JsonValue.obj(request(path))

    class WechatBinding(val bound: Boolean?, val nickname: String?)

    /** The member's WeChat binding as `auth/me` reports it; an unrecognised flag is unknown (null). */
    suspend fun wechatBinding(): WechatBinding {
        val me = JsonValue.obj(request("auth/me"))
        val flag = me["wechat_bound"]
        // Only 1, 0, true or false (case-insensitive) are read as a flag; anything else reports
        // the binding as unknown.
        val bound = if (flag == null || JsonValue.text(flag).lowercase() !in setOf("1", "0", "true", "false")) null else JsonValue.bool(flag)
        return WechatBinding(bound, JsonValue.text(me["wechat_nickname"]).ifEmpty { null })
    }

    /** Reloads the signed-in member's profile. */
    suspend fun reloadProfile() = loadProfile()

    /** Authorises with WeChat and binds it to the signed-in account. */
    suspend fun bindWechat(context: Context) {
        val code = Wechat.login(context)
        val data = JsonValue.obj(request("auth/wechat/app-bind", mapOf("code" to code)))
        // The bind call succeeding without a true bound field still counts as failure.
        if (!JsonValue.bool(data["bound"])) throw ServiceFailure(0, tr("ئۈندىدار ئارقىلىق كىرىش مەغلۇپ بولدى."))
        loadProfile()
    }

    suspend fun changeName(name: String) {
        request("member/profile", mapOf("nickname" to name))
        loadProfile()
    }

    suspend fun checkContentRevision() {
        // A failed call yields an empty object, no revision and an early return below.
        val rawRevision = JsonValue.obj(runCatching { request("public/content-revision") }.getOrNull())["revision"]
        val next = JsonValue.text(rawRevision)
        if (next.isEmpty() || next == contentRevision) return
        // The first revision is only recorded: "" to "a" leaves contentEpoch alone, "a" to "b"
        // bumps it.
        val first = contentRevision.isEmpty()
        contentRevision = next
        if (!first) contentEpoch++
    }

    suspend fun reportPresence(online: Boolean) {
        // The device state is reported even for guests; member presence only when signed in, and
        // failures of either are ignored.
        runCatching { request("public/device", mapOf("state" to if (online) "online" else "offline")) }
        if (!isLoggedIn()) return
        runCatching { request("auth/presence", mapOf("state" to if (online) "online" else "offline")) }
    }
}
