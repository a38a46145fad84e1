/*
 * Has the same constructor values as LoginSubmitFirst and, called as a plain () -> Unit, passes
 * each of them unchanged to loginScreenSubmit. The view, focus manager, scope and canSubmit stay
 * fixed for the object's lifetime. The state holders remain live references to the screen's phone,
 * password, mode, busy, verifying and error values.
 */
package cn.ixvalia.nikap.ui.account

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitSecond(
    private val canSubmit: Boolean,
    private val view: View,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val passwordMode: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val verifying: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        loginScreenSubmit(
            canSubmit = canSubmit,
            view = view,
            focusManager = focusManager,
            scope = scope,
            passwordMode = passwordMode,
            phone = phone,
            verifying = verifying,
            busy = busy,
            error = error,
            password = password,
        )
    }
}
