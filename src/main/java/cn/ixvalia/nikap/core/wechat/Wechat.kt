/*
 * Wraps the WeChat open SDK behind one singleton for login, web and image sharing, and payment.
 * Every call shares one IWXAPI, which is created lazily. login and pay suspend the caller and park
 * its continuation in a pending slot. SDK responses must be handed to deliver, which rebroadcasts
 * each one on events and resumes the matching continuation. Starting a new login or payment
 * resolves any earlier one that is still active as cancelled, and share thumbnails are fetched on
 * IO and shrunk on Default before the request is sent.
 */
package cn.ixvalia.nikap.core.wechat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.JsonValue
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 微信登录 / 分享 / 支付 统一门面
 */
object Wechat {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Volatile so the unlocked read in api only sees the instance once it has been assigned, which
     * happens after registerApp.
     */
    @Volatile
    private var api: IWXAPI? = null

    // 登录挂起 (state, continuation)
    private var pendingLogin: Pair<String, CancellableContinuation<String>>? = null
    // 支付挂起
    private var pendingPay: CancellableContinuation<WechatPayResult>? = null

    /**
     * There is no replay, so a response emitted while nothing collects is lost. With collectors
     * present, up to 8 extra responses are buffered before tryEmit starts dropping them.
     */
    private val _events = MutableSharedFlow<BaseResp>(extraBufferCapacity = 8)
    val events: SharedFlow<BaseResp> = _events.asSharedFlow()

    private const val TAG = "Wechat"

    /** 懒加载并注册 IWXAPI（双重检查加锁） */
    fun api(context: Context): IWXAPI {
        // This is the fast path without locking. The second check inside synchronized stops two
        // racing threads from both creating and registering an instance.
        api?.let { return it }
        synchronized(this) {
            api?.let { return it }
            // Using applicationContext keeps the cached API from holding on to whatever Activity
            // the caller passed in.
            val created = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
            created.registerApp(APP_ID)
            api = created
            return created
        }
    }

    /** 提前创建 IWXAPI 并注册 App 到微信 */
    fun register(context: Context) {
        api(context)
    }

    fun isInstalled(context: Context): Boolean =
        try {
            // Any exception from creating or querying the API is reported as not installed.
            api(context).isWXAppInstalled
        } catch (_: Exception) {
            false
        }

    // ---------------- 登录 ----------------
    /** 唤起微信授权，成功返回 code，取消或失败抛 WechatException */
    suspend fun login(context: Context): String {
        val wx = api(context)
        // This is thrown before suspending, so nothing is left in the pending slot.
        if (!wx.isWXAppInstalled) throw WechatException("not_installed")
        return suspendCancellableCoroutine { cont ->
            // 替换旧的
            pendingLogin?.second?.let { old ->
                if (old.isActive) old.resumeWithException(WechatException("cancelled"))
            }
            // Each request gets a fresh random state, so deliver can ignore a response meant for
            // an older login that has been replaced.
            val state = UUID.randomUUID().toString()
            pendingLogin = state to cont
            // The slot is cleared only if it still holds this request, so cancelling a replaced
            // login cannot wipe out its successor.
            cont.invokeOnCancellation {
                if (pendingLogin?.first == state) pendingLogin = null
            }
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state
            }
            val ok = wx.sendReq(req)
            Log.i(TAG, "login sendReq=$ok")
            // When the SDK refuses the request, no callback will follow, so the slot is cleared
            // and the caller fails at once.
            if (!ok) {
                pendingLogin = null
                cont.resumeWithException(WechatException("failed"))
            }
        }
    }

    // ---------------- 分享 ----------------
    /** 分享网页到 会话（默认）/ 朋友圈 */
    suspend fun shareWeb(
        context: Context,
        url: String,
        title: String,
        description: String,
        thumb: ByteArray? = null,
        thumbUrl: String? = null,
        timeline: Boolean = false
    ): Boolean {
        val wx = api(context)
        if (!wx.isWXAppInstalled) return false
        // Explicit bytes take precedence over thumbUrl. A failed download or compression leaves
        // the thumbnail null, and the share still goes out without one.
        val thumbData = thumb ?: thumbUrl?.let { download(it) }
        val thumbCompressed = thumbData?.let { withContext(Dispatchers.Default) { compressThumb(it) } }
        val page = WXWebpageObject().apply { webpageUrl = url }
        val msg = WXMediaMessage(page).apply {
            // The title is capped at 100 characters and the description at 200.
            this.title = title.take(100)
            this.description = description.take(200)
            this.thumbData = thumbCompressed
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "share" + System.currentTimeMillis()
            message = msg
            scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        return wx.sendReq(req)
    }

    /** 分享图片（bytes 原始图片数据） */
    suspend fun shareImage(context: Context, bytes: ByteArray, timeline: Boolean = false): Boolean {
        val wx = api(context)
        if (!wx.isWXAppInstalled) return false
        // Only the thumbnail is recompressed; the original bytes go into WXImageObject unchanged.
        val small = withContext(Dispatchers.Default) { compressThumb(bytes) }
        val img = WXImageObject(bytes)
        val msg = WXMediaMessage(img).apply { thumbData = small }
        val req = SendMessageToWX.Req().apply {
            transaction = "img" + System.currentTimeMillis()
            message = msg
            scene = if (timeline) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
        }
        return wx.sendReq(req)
    }

    // ---------------- 支付 ----------------
    /** 字段兼容 appid/appId/app_id 等多种写法 */
    suspend fun pay(context: Context, params: Map<String, Any?>): WechatPayResult {
        val req = PayReq().apply {
            // When appid is absent, it falls back to APP_ID. A different appid that is present
            // fails the check below with bad_params.
            appId = payField(params, "appid", "appId", "app_id").ifEmpty { APP_ID }
            partnerId = payField(params, "partnerid", "partnerId", "partner_id")
            prepayId = payField(params, "prepayid", "prepayId", "prepay_id")
            packageValue = payField(params, "package", "packageValue").ifEmpty { "Sign=WXPay" }
            nonceStr = payField(params, "noncestr", "nonceStr", "nonce_str")
            timeStamp = payField(params, "timestamp", "timeStamp")
            sign = payField(params, "sign", "paySign")
        }
        // All required fields are checked before the SDK is touched, so bad input returns Failed
        // without sending any request.
        if (req.appId != APP_ID || req.partnerId.isEmpty() || req.prepayId.isEmpty() ||
            req.nonceStr.isEmpty() || req.timeStamp.isEmpty() || req.sign.isEmpty()
        ) return WechatPayResult.Failed("bad_params")
        val wx = api(context)
        if (!wx.isWXAppInstalled) return WechatPayResult.Failed("not_installed")
        // Unlike login, a replaced or refused payment resumes with a result value instead of
        // throwing.
        return suspendCancellableCoroutine { cont ->
            pendingPay?.let { old ->
                if (old.isActive) old.resume(WechatPayResult.Cancelled)
            }
            pendingPay = cont
            cont.invokeOnCancellation { if (pendingPay === cont) pendingPay = null }
            val ok = wx.sendReq(req)
            Log.i(TAG, "pay sendReq=$ok")
            if (!ok) {
                pendingPay = null
                cont.resume(WechatPayResult.Failed("failed"))
            }
        }
    }

    // ---------------- 回调投递 ----------------
    internal fun deliver(resp: BaseResp) {
        Log.i(TAG, "onResp type=${resp.type} err=${resp.errCode} ${resp.errStr}")
        // Every response is broadcast first, including those that match no pending call, such as
        // share results.
        _events.tryEmit(resp)
        when (resp) {
            is SendAuth.Resp -> {
                val pending = pendingLogin ?: return
                val (pendingState, cont) = pending
                // A null state is accepted. A differing state returns early and leaves the pending
                // login in place for its own response.
                if (resp.state != null && resp.state != pendingState) return
                pendingLogin = null
                // The slot is cleared even when the continuation was already cancelled, so a dead
                // continuation is not kept.
                if (!cont.isActive) return
                val code = resp.code
                when {
                    // Success requires both ERR_OK and a non-empty code. ERR_OK with a missing
                    // code falls through to failed, carrying errStr.
                    resp.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrEmpty() ->
                        cont.resume(code)
                    resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ->
                        cont.resumeWithException(WechatException("cancelled"))
                    resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ->
                        cont.resumeWithException(WechatException("denied"))
                    else ->
                        cont.resumeWithException(WechatException("failed", resp.errStr))
                }
            }
            is PayResp -> {
                val cont = pendingPay ?: return
                pendingPay = null
                if (!cont.isActive) return
                cont.resume(
                    when (resp.errCode) {
                        // There is no denied case for payment. Any code other than these two
                        // becomes Failed with the SDK's errStr.
                        0 -> WechatPayResult.Success
                        -2 -> WechatPayResult.Cancelled
                        else -> WechatPayResult.Failed("failed", resp.errStr)
                    }
                )
            }
        }
    }

    // ---------------- 工具 ----------------
    private suspend fun download(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // The blocking execute is why this runs on IO. An unusable URL, a non-2xx response, or any
        // exception all yield null.
        try {
            val u = JsonValue.url(url) ?: return@withContext null
            Http.client.newCall(Request.Builder().url(u).build()).execute().use {
                if (it.isSuccessful) it.body?.bytes() else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 缩略图需小于 32KB，逐步降低 JPEG 质量直至满足 */
    private fun compressThumb(bytes: ByteArray): ByteArray? {
        return try {
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // Example: a 1200x800 image gives scale 150/1200 = 0.125, so it becomes 150x100. A
            // 100x50 image gives a scale capped at 1, so it is never enlarged.
            val maxSide = 150
            val scale = min(1f, maxSide.toFloat() / max(src.width, src.height))
            // The max(1, …) keeps a very thin image from rounding one side down to zero pixels.
            val w = max(1, (src.width * scale).toInt())
            val h = max(1, (src.height * scale).toInt())
            val scaled = Bitmap.createScaledBitmap(src, w, h, true)
            var q = 80
            var out: ByteArray
            // Quality starts at 80 and drops by 15 per pass. Encoding is tried at 80, 65, 50, 35
            // and 20, after which q becomes 5 and the loop stops.
            do {
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, q, baos)
                out = baos.toByteArray()
                q -= 15
            } while (out.size >= 32 * 1024 && q > 10)
            // If even the last attempt is 32KB or larger, null is returned and the callers send no
            // thumbnail.
            if (out.size < 32 * 1024) out else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The first key whose trimmed text is non-empty wins, so for a map with both appid and appId
     * the appid value is used. If none matches, it returns an empty string, which pay either
     * defaults or rejects.
     */
    private fun payField(map: Map<String, Any?>, vararg keys: String): String {
        for (k in keys) {
            val s = JsonValue.text(map[k]).trim()
            if (s.isNotEmpty()) return s
        }
        return ""
    }
}
