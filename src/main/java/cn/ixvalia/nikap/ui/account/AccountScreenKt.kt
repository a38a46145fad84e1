/*
 * Builds the account screen's Compose controls and the coroutine helpers behind them. Everything
 * shares state through MutableState holders owned by the caller: a busy flag gates perform, and an
 * error holder receives failure text for the UI. A WeChat click binds through Account, then
 * re-reads the binding through loadWechat into wechatBound and wechatNickname, which WechatStatus
 * renders. The confirm button closes the dialog and then starts a rename through perform.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.core.wechat.Wechat
import cn.ixvalia.nikap.ui.CinemaColors
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs an account action unless one is already in progress; failures are shown as the error text.
internal fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    action: suspend () -> Unit,
) {
    // A call made while busy is dropped, not queued. The flag is set before launch, so a second
    // tap in the same frame already sees it.
    if (busy.value) return
    busy.value = true
    // Clears the previous message so a stale error is not shown during the new attempt.
    error.value = null
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Rethrows cancellation so the generic Exception catch below does not turn a cancelled
            // scope into an error message.
            throw e
        } catch (e: Exception) {
            error.value = errorText(e)
        } finally {
            // Runs on success, failure and cancellation alike, so the guard above is always
            // released.
            busy.value = false
        }
    }
}

// Reads the WeChat binding state of the current user; an unrecognised flag leaves it unknown (null).
internal suspend fun loadWechat(
    wechatBound: MutableState<Boolean?>,
    wechatNickname: MutableState<String>,
) {
    val me = JsonValue.obj(attempt { Account.request("auth/me") })
    // Locale.ROOT keeps lowercasing independent of the device language. For example, "TRUE" or "1"
    // gives true, "0" gives false, and "" or "yes" gives null.
    wechatBound.value =
        when (JsonValue.text(me["wechat_bound"]).lowercase(Locale.ROOT)) {
            in setOf("true", "1") -> true
            in setOf("false", "0") -> false
            else -> null
        }
    // Stored even when not bound. WechatStatus shows it only when the bound state is true.
    wechatNickname.value = JsonValue.text(me["wechat_nickname"])
}

private fun onWechatClick(
    context: Context,
    scope: CoroutineScope,
    error: MutableState<String?>,
    wechatBusy: MutableState<Boolean>,
    wechatBound: MutableState<Boolean?>,
    wechatNickname: MutableState<String>,
) {
    // Checked before launching, so no coroutine starts and wechatBusy is never set when the check
    // fails.
    if (!Wechat.isInstalled(context)) {
        error.value = tr("\u0626\u06c8\u0646\u062f\u0649\u062f\u0627\u0631 \u0642\u0627\u0686\u0649\u0644\u0627\u0646\u0645\u0649\u063a\u0627\u0646.")
    } else {
        scope.launch {
            // wechatBusy is set inside the coroutine and only drives the spinner in WechatStatus.
            wechatBusy.value = true
            try {
                Account.bindWechat(context)
                // Reloads the binding after a successful bind instead of assuming the result. A
                // failure in either call lands in error.
                loadWechat(wechatBound, wechatNickname)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = errorText(e)
            } finally {
                wechatBusy.value = false
            }
        }
    }
}

@Composable
private fun WechatStatus(
    colors: CinemaColors,
    wechatBusy: MutableState<Boolean>,
    wechatBound: MutableState<Boolean?>,
    wechatNickname: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The spinner replaces the status text while busy. An unknown (null) state shows the same
        // label and accent colour as false.
        if (wechatBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.foreground.copy(alpha = 0.5f),
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text =
                    if (wechatBound.value == true) {
                        tr("\u0628\u0627\u063a\u0644\u0627\u0646\u063a\u0627\u0646")
                    } else {
                        tr("\u0628\u0627\u063a\u0644\u0627\u0634")
                    },
                color = if (wechatBound.value == true) AccountGroup.secondary() else colors.accent,
                fontSize = 15.3.sp,
            )
        }
        // The nickname row appears only when the state is true and a nickname was loaded.
        if (wechatBound.value == true && wechatNickname.value.isNotEmpty()) {
            Text(
                text = wechatNickname.value,
                color = AccountGroup.secondary(),
                fontSize = 10.8.sp,
                maxLines = 1,
            )
        }
    }
}

// Single-line account input; entered text is cut to 20 characters.
@Composable
internal fun AccountInputField(value: MutableState<String>) {
    val text by value
    OutlinedTextField(
        value = text,
        onValueChange = remember { { next: String -> setInputText(value, next.take(20)) } },
        singleLine = true
    )
}

@Composable
internal fun AccountConfirmButton(
    scope: CoroutineScope,
    value: MutableState<String>,
    actionDialogOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>
) {
    // Reading value.value here recomposes the button as the text changes. Whitespace-only input
    // keeps it disabled.
    val canConfirm = value.value.isNotBlank()
    TextButton(
        onClick = remember(scope) {
            {
                // The dialog closes even when perform then drops the rename because another action
                // is still busy.
                setVisibleFlag(actionDialogOpen, false)
                // The name is trimmed before sending. A failure appears in actionError, not in the
                // closed dialog.
                perform(scope, busy, actionError) { Account.changeName(value.value.trim()) }
            }
        },
        content = { Text(stringResource(R.string.confirm)) },
        enabled = canConfirm
    )
}

@Composable
internal fun AccountCancelButton(actionDialogOpen: MutableState<Boolean>) {
    // Cancel only hides the dialog and leaves the entered text in value.
    TextButton(
        onClick = remember { { setVisibleFlag(actionDialogOpen, false) } },
        content = { Text(stringResource(R.string.cancel)) }
    )
}
