/*
 * Binds a WeChat identity to the signed-in account by getting an auth code from WeChat, posting it
 * to the server, then refreshing the profile and binding status. The shared state holders carry
 * busy, bound, nickname and error back to the UI.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.core.wechat.Wechat
import cn.ixvalia.nikap.core.wechat.WechatException
import java.util.concurrent.CancellationException

/** 绑定微信: 唤起微信授权拿到一次性 code, 请后端给当前登录账号绑定;
 *  成功后刷新资料和微信绑定状态。用户取消授权时不提示错误; busy 必定清除。 */
internal suspend fun bindWechat(
    context: Context,
    wechatBusy: MutableState<Boolean>,
    wechatBound: MutableState<Boolean?>,
    wechatNickname: MutableState<String>,
    error: MutableState<String?>
) {
    try {
        val code = Wechat.login(context)
        // Set only after the code arrives, so busy covers the server call and refresh, not the
        // time WeChat is open.
        wechatBusy.value = true
        val data = JsonValue
            .obj(Account.request("auth/wechat/app-bind", mapOf("code" to code)))
        // A response without a true bound flag counts as failure and is reported through
        // errorText.
        if (!JsonValue.bool(data["bound"])) throw IllegalStateException()
        attempt { Account.loadProfile() }
        loadWechat(wechatBound, wechatNickname)
    } catch (e: WechatException) {
        if (e.reason != "cancelled") error.value = tr("ئۈندىدار ئارقىلىق كىرىش مەغلۇپ بولدى.")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = errorText(e)
    } finally {
        wechatBusy.value = false
    }
}
