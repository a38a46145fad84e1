package cn.ixvalia.nikap.core.invite

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.player.FloatingPlayback
import java.util.concurrent.CancellationException

/**
 * 安装归因与邀请码接收：未登录时读剪贴板并向服务端 claim 一次；已登录时检查剪贴板中的分享码并交给 InviteBinder.receive；
 * 另处理 `nikap://` 深链。
 */
object InviteAttribution {

    /** 分享码载荷——`<host>/i/<code>?t=<unix_sec>`，码 1~10 位字母数字，时间戳可省。 */
    private val token = Regex("""invite\.app\.example/i/([A-Za-z0-9]{1,10})(?:\?t=([0-9]{9,11}))?""")

    /** 载荷时间戳的有效期（秒），七天。 */
    const val TOKEN_LIFETIME = 7L * 24 * 3600

    /** 安装归因已完成的标记。 */
    private const val DONE = "gazir.invite.attributed"

    /** 防止 runOnce 重入。 */
    private var running = false

    /** 安装归因：已完成或已登录则不再进行；请求成功或剪贴板已给出码时标记完成。 */
    suspend fun runOnce(context: Context) {
        if (running) return
        // Set before the try so the finally clears it on every exit, including early returns,
        // failures and cancellation.
        running = true
        try {
            if (Prefs.bool(DONE)) return
            // 已登录用户不做安装归因，直接标记完成。
            if (Account.isLoggedIn()) {
                Prefs.putBool(DONE, true)
                return
            }
            // Received before the request so a clipboard code still applies if the claim fails.
            // The clipboard is cleared once a code is extracted.
            val clip = clipboardCode(context)
            if (clip != null) InviteBinder.receive(clip)
            try {
                val metrics = context.resources.displayMetrics
                // Falls back to displayMetrics when screenPixels gives null, either below SDK 30
                // or on failure.
                val (width, height) = screenPixels(context) ?: (metrics.widthPixels to metrics.heightPixels)
                // os_major takes the text before the first dot of RELEASE, so "13.1" gives 13 and
                // a non-numeric value gives 0.
                val body = mapOf(
                    "platform" to "android",
                    "os_major" to (Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: 0),
                    "model" to Build.MODEL,
                    "screen_w" to width,
                    "screen_h" to height,
                    "clipboard" to (clip ?: ""),
                )
                val res = JsonValue.obj(Account.request("public/invite/claim", body))
                // Marked done once the request returns, before the reply is inspected, so a
                // missing or malformed code field does not cause a retry.
                Prefs.putBool(DONE, true)
                val code = JsonValue.text(res["code"])
                // 剪贴板未给出码时，才采用服务端归因到的码。
                if (clip == null && isCode(code)) InviteBinder.receive(code)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not caught by the generic handler below and never
                // marks attribution done.
                throw e
            } catch (e: Exception) {
                // 请求失败：剪贴板已给出码则视为完成，否则下次重试。
                if (clip != null) Prefs.putBool(DONE, true)
            }
        } finally {
            running = false
        }
    }

    /** 上次处理过的剪贴板时间戳。 */
    private const val SEEN = "gazir.invite.clipboardSeen"

    /** 防止 checkMemberClipboard 重入。 */
    private var checking = false

    /**
     * 已登录期检查剪贴板——仅在已有码且尚未绑定时，把剪贴板里不同的分享码交给 InviteBinder.receive。
     */
    suspend fun checkMemberClipboard(context: Context) {
        if (checking) return
        // 未登录不碰剪贴板。
        if (!Account.isLoggedIn()) return
        checking = true
        try {
            InviteBinder.load()
            // 未领码或已绑定→不碰剪贴板。
            if (!Account.isLoggedIn() || InviteBinder.code.isEmpty() || InviteBinder.bound) return
            val cm = context.getSystemService(ClipboardManager::class.java) ?: return
            val desc = cm.primaryClipDescription ?: return
            // 只看文本类内容。
            if (!desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)
            ) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 同一份剪贴板内容只处理一次。
                val ts = desc.timestamp
                // A zero timestamp skips deduplication, so such clips are read on every call. SEEN
                // is stored before reading, so a clip without a code is not examined again.
                if (ts > 0L) {
                    if (Prefs.long(SEEN) == ts) return
                    Prefs.putLong(SEEN, ts)
                }
            }
            val code = clipboardCode(context) ?: return
            // 与自己的码相同→不处理。
            if (code == InviteBinder.code) return
            InviteBinder.receive(code)
        } finally {
            checking = false
        }
    }

    /**
     * 从剪贴板提取分享码；先看 primaryClipDescription 的类型再读内容。
     * 提到码后清空剪贴板，避免再次读到。
     */
    private fun clipboardCode(context: Context): String? = try {
        val cm = context.getSystemService(ClipboardManager::class.java)
        val desc = cm?.primaryClipDescription
        // && binds tighter than ||, so null results when cm or desc is missing or none of the
        // three text types is present. HTML is accepted here but not by checkMemberClipboard's own
        // pre-check.
        if (cm == null || desc == null ||
            !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
            !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST) &&
            !desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
        ) null
        else parse(
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                ?.coerceToText(context)?.toString() ?: "",
        )?.also {
            // Reached only when parse returned a code, because of also; otherwise the clipboard is
            // left untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip()
            } else {
                // SDK28 以下无 clearPrimaryClip：以空串覆盖代之。
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    } catch (e: Exception) {
        // Any exception while reading or clearing the clipboard yields null, which callers treat
        // as no code.
        null
    }

    /** SDK30+ 取屏幕最大窗口尺寸，取不到返回 null。 */
    private fun screenPixels(context: Context): Pair<Int, Int>? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The !! sits inside the try, so a missing WindowManager also ends up as null.
            val bounds = context.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    /** 由串提分享码；载荷带时间戳且已超过 TOKEN_LIFETIME 则弃，无时间戳不判。 */
    fun parse(text: String): String? {
        val m = token.find(text) ?: return null
        val t = m.groupValues.getOrNull(2)?.toLongOrNull()
        // With t = 1700000000 and now = 1700700000 the age is 700000 s, which exceeds 604800, so
        // the code is dropped.
        if (t != null && System.currentTimeMillis() / 1000 - t > TOKEN_LIFETIME) return null
        val code = m.groupValues[1]
        return code.takeIf { isCode(it) }
    }

    /** 分享码格式：1~10 位字母数字。 */
    fun isCode(code: String): Boolean = Regex("^[A-Za-z0-9]{1,10}$").matches(code)

    /**
     * 深链入口——`nikap://movie?id=&episode=` 打开影片（悬浮播放在显示时优先恢复）；任意 `nikap://` 链接带 code 时接收分享码。
     */
    suspend fun handleLink(uri: Uri?) {
        if (uri == null || uri.scheme?.lowercase() != "nikap") return
        val code = uri.getQueryParameter("code")?.trim().orEmpty()
        // Only the movie host opens content. The code check below runs for any nikap host.
        if (uri.host?.lowercase() == "movie") {
            val id = uri.getQueryParameter("id")?.trim().orEmpty()
            val episode = uri.getQueryParameter("episode")?.trim().orEmpty()
            // id 须为数字、episode 须为字母数字/下划线/连字符，否则忽略。
            if (Regex("^[0-9]{1,12}$").matches(id) &&
                Regex("^[A-Za-z0-9_-]{0,20}$").matches(episode) &&
                !FloatingPlayback.restoreIfShowing(id, episode.takeIf { it.isNotEmpty() })
            ) {
                // Reached only when id and episode are valid and restoreIfShowing returned false.
                // A blank episode is passed as null.
                Nav.openMovie(
                    Movie(id, "", "", "", "", false, null, episode.takeIf { it.isNotEmpty() }),
                )
            }
        }
        // An absent code becomes an empty string, which fails isCode and is ignored.
        if (isCode(code)) InviteBinder.receive(code)
    }
}
