/*
 * Shows the login and membership panels over the app and runs the login card's three ways in:
 * phone with an SMS code, phone with a password, or WeChat. LoginPanelOverlay animates a scrim and
 * a sheet while LoginPanel.shown is true. Once the module-level verifying flag is set, it also
 * stacks the code sheet on top. The panel closes by clearing those two flags. The submit and
 * WeChat functions launch coroutines on the card's scope, hold a shared busy flag for the whole
 * attempt and write failures into the card's error state. A password or WeChat success clears
 * LoginPanel.shown, while the SMS path sets verifying and leaves completion to the code sheet.
 */
package cn.ixvalia.nikap.ui.account

import android.content.Context
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.core.wechat.Wechat
import cn.ixvalia.nikap.core.wechat.WechatException
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Whether the code sheet of the login panel is up; it is drawn over the whole app, not inside the card. */
private val verifying = mutableStateOf(false)

/**
 * The login panel over the app (`LoginPanel.shown`; [Nav.openLogin] opens it), with the
 * verify-code sheet above it once a code was sent.
 */
@Composable
fun LoginPanelOverlay() {
    val shown = LoginPanel.shown
    // Composed only while shown, so it registers after any page pushed before it and back closes the panel first.
    if (shown) BackHandler(enabled = !verifying.value) { LoginPanel.shown = false }
    AnimatedVisibility(shown, enter = fadeIn(), exit = fadeOut(), content = `ComposableSingletons$LoginScreenKt`.loginScrim)
    // Only the scrim fades; the sheet's offset lambda returns its full height, so it starts and
    // ends just below its resting place.
    AnimatedVisibility(
        shown,
        enter = slideInVertically(iosSpring(0.45f, 0.85f)) { it },
        exit = slideOutVertically(iosSpring(0.35f, 0.9f)) { it },
        content = `ComposableSingletons$LoginScreenKt`.loginSheet,
    )
    // Composed after both AnimatedVisibility calls, so the code sheet is laid over the login sheet
    // rather than under it.
    if (verifying.value) {
        VerifyCodeSheet(
            SmsState.sentTo,
            SmsState.retryAt,
            ResendCodeAction()::invoke,
            VerifySmsAction()::invoke,
            { result ->
                CompleteLoginAction()(result)
                // Both flags drop together after the result is handed on, so the code sheet and
                // the panel close at once; the dismiss lambda below clears only verifying, which
                // returns to the card.
                verifying.value = false
                LoginPanel.shown = false
            },
            { verifying.value = false },
        )
    }
}

/** The membership panel over the app (`MembershipPanel.shown`; [Nav.openMembership] opens it). */
@Composable
fun MembershipPanelOverlay() {
    val shown = MembershipPanel.shown
    // Unlike the login panel, there is no inner sheet here, so back is never disabled while the
    // panel is shown.
    if (shown) BackHandler { MembershipPanel.shown = false }
    AnimatedVisibility(shown, enter = fadeIn(), exit = fadeOut(), content = membershipScrim)
    AnimatedVisibility(shown, enter = slideInVertically { it }, exit = slideOutVertically { it }, content = membershipSheet)
}

/** Login card: phone + SMS code (the default), phone + password, or WeChat. */
@Composable
fun LoginScreen() {
    val c = Cinema.colors
    val context = LocalContext.current
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Starts from the last number a code was sent to, so reopening the card keeps that number
    // filled in.
    val phone = remember { mutableStateOf(SmsState.sentTo) }
    val password = remember { mutableStateOf("") }
    val passwordMode = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val phoneFocus = remember { FocusRequester() }
    // One progress value per Modifier.step index, 0 to 3, for the title, the inputs, the main
    // buttons and the WeChat and legal rows.
    val steps = remember { List(4) { Animatable(0f) } }
    LaunchedEffect(Unit) { FocusPhoneAfterDelay(phoneFocus)(this) }
    // Each step runs in its own child coroutine, so the four entrance animations run concurrently
    // rather than one after another.
    LaunchedEffect(Unit) { steps.forEachIndexed { i, a -> launch { EntranceStepAction(true, a, i)(this) } } }
    // Maps progress to opacity and a downward offset: at 0.5 the block is half transparent and
    // sits 12dp below its resting place, and at 1 it rests with full opacity.
    fun Modifier.step(i: Int) = graphicsLayer { alpha = steps[i].value; translationY = (1f - steps[i].value) * 24.dp.toPx() }

    // A number counts only with exactly 11 digits and a leading 1, so "12345678901" passes and
    // "1234567890" does not; password mode also needs a non-empty password, and nothing passes
    // while busy.
    val canSubmit = phone.value.length == 11 && phone.value.startsWith("1") && !busy.value &&
        (!passwordMode.value || password.value.isNotEmpty())
    // Two handlers are built from the same state: one for the button, one for the keyboard's Done
    // action.
    val submit = LoginSubmitFirst(canSubmit, view, focusManager, scope, passwordMode, phone, verifying, busy, error, password)
    val submitFromKeyboard = LoginSubmitSecond(canSubmit, view, focusManager, scope, passwordMode, phone, verifying, busy, error, password)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(tr("كىرىش"), Modifier.step(0), color = c.foreground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Ltr {
            Column(Modifier.step(1), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Non-digits are stripped and the text cut to 11 characters, so pasting
                // "123-4567-8901" yields "12345678901"; every edit clears the error. In password
                // mode the IME action is Next so the keyboard moves on to the password field.
                FormInput(
                    phone.value,
                    { phone.value = it.filter(Char::isDigit).take(11); error.value = "" },
                    tr("تېلېفون نومۇرى"),
                    KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = if (passwordMode.value) ImeAction.Next else ImeAction.Done),
                    Modifier.focusRequester(phoneFocus),
                    KeyboardActions(onDone = { submitFromKeyboard() }),
                )
                // Only composed in password mode; its Done action submits just like the phone
                // field's does.
                if (passwordMode.value) FormInput(
                    password.value,
                    { password.value = it; error.value = "" },
                    tr("پارول"),
                    KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submitFromKeyboard() }),
                    visual = PasswordVisualTransformation(),
                )
            }
        }
        // An empty string means no error, so the red line takes no space until a failure sets it.
        if (error.value.isNotEmpty()) Text(error.value, color = SystemRed, fontSize = 13.sp)
        Column(Modifier.step(2), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            PrimaryButton(
                if (passwordMode.value) tr("كىرىش") else tr("كود ئەۋەتىش"),
                enabled = canSubmit, busy = busy.value, onClick = submit,
            )
            // Switching mode clears the error but keeps the phone and password values.
            Text(
                if (passwordMode.value) tr("كود بىلەن كىرىش") else tr("پارول بىلەن كىرىش"),
                Modifier.heightIn(min = 36.dp).tap { passwordMode.value = !passwordMode.value; error.value = "" }.padding(8.dp),
                color = c.link, fontSize = 14.sp,
            )
        }
        Column(Modifier.step(3), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The press handler is disabled while busy, so a WeChat login cannot start while a
            // submit is still running.
            Row(
                Modifier.heightIn(min = 46.dp).background(AccountGroup.WECHAT, RoundedCornerShape(50))
                    .loginPress(0.96f, !busy.value, WechatLoginAction(context, scope, busy, error)).padding(horizontal = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                `ComposableSingletons$LoginScreenKt`.wechatIcon()
                Text(tr("ئۈندىدار ئارقىلىق كىرىش"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The legal pages open over the app, so the panel steps aside for them.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("ئابونتلار كېلىشىمى"), Modifier.tap { LoginPanel.shown = false; Nav.push(`ComposableSingletons$LoginScreenKt`.userAgreementPage) }, color = c.link, fontSize = 12.sp)
                Text(tr("شەخسىي ئۇچۇر سىياسىتى"), Modifier.tap { LoginPanel.shown = false; Nav.push(`ComposableSingletons$LoginScreenKt`.privacyPolicyPage) }, color = c.link, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Submits the login card: with a password it logs in at once; otherwise it sends a code to the
 * phone (unless one sent to it is still fresh) and opens the code sheet.
 */
internal fun loginScreenSubmit(
    canSubmit: Boolean,
    view: View,
    focusManager: FocusManager,
    scope: CoroutineScope,
    passwordMode: MutableState<Boolean>,
    phone: MutableState<String>,
    verifying: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    password: MutableState<String>,
) {
    // canSubmit already includes !busy, so this also rejects a second submit while one is in
    // flight.
    if (!canSubmit) return
    LoginHaptics.tap(view)
    focusManager.clearFocus()
    // Set before the coroutine starts and reset only in finally, so the button stays busy for the
    // whole request, whether it succeeds or fails.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            if (passwordMode.value) {
                Account.login(phone.value, password = password.value)
                LoginPanel.shown = false
            } else {
                // A code is sent only when the number changed or the retry time, in epoch
                // milliseconds, has passed; resubmitting the same number before retryAt just
                // reopens the sheet with the earlier code.
                if (SmsState.sentTo != phone.value || System.currentTimeMillis() >= SmsState.retryAt) {
                    // If the send then throws, sentTo already holds the new number.
                    SmsState.sentTo = phone.value
                    ResendCodeAction()()
                }
                // Reached only after the send returned, so a failed send leaves the card up with
                // its error instead of opening the sheet.
                verifying.value = true
            }
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled scope ends quietly instead of being shown as a login
            // error; finally still clears busy.
            throw e
        } catch (e: Exception) {
            error.value = errorText(e)
            LoginHaptics.failure(view)
        } finally {
            busy.value = false
        }
    }
}

/** WeChat login: authorise in WeChat, then log in with its code. A cancel in WeChat is silent. */
internal fun loginScreenWechatLogin(context: Context, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>) {
    // Guards against a second WeChat attempt, or one started during a submit, since both share the
    // same busy flag.
    if (busy.value) return
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            Account.loginWechat(Wechat.login(context))
            LoginPanel.shown = false
        } catch (e: WechatException) {
            // A user cancel in WeChat shows nothing; any other WeChat failure gets one fixed
            // localised text, and other exceptions go through errorText.
            if (e.reason != "cancelled") error.value = tr("ئۈندىدار ئارقىلىق كىرىش مەغلۇپ بولدى.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = errorText(e)
        } finally {
            busy.value = false
        }
    }
}
