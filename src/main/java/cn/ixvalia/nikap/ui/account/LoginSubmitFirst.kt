/*
 * Captures the login screen's inputs as a zero-argument callback that forwards every one of them
 * to loginScreenSubmit when called. canSubmit is copied as a plain Boolean when the object is
 * built, so a later change needs a new instance. The MutableState fields are shared with the
 * screen, so anything loginScreenSubmit writes to them shows up there.
 */
package cn.ixvalia.nikap.ui.account

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitFirst(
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
