/*
 * Wraps a context, a scope and the screen's busy and error states as a no-argument callback that
 * hands them to loginScreenWechatLogin.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class WechatLoginAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loginScreenWechatLogin(
            context = context,
            scope = scope,
            busy = busy,
            error = error,
        )
    }
}
