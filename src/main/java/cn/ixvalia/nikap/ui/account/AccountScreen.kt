/*
 * Builds the account area in Compose: an account page with a profile header, name, phone and
 * WeChat settings rows and logout, a phone binding page driven by an SMS code, and an account
 * deletion page gated by an agreement checkbox and a confirmation alert. Each screen keeps its own
 * remembered state and launches its calls on a coroutine scope tied to its composition, then
 * writes results, busy flags and error messages back into that state so the UI recomposes. The
 * account page opens the other two pages through Nav.push. The code at the end draws the group
 * rows and dividers those pages use, plus small setters for state holders.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.profile.IosAlertButton
import cn.ixvalia.nikap.ui.profile.IosSystemAlert
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Shows a login-required state when signed out; otherwise it shows the profile header, the
 * settings group, a shared progress and error area, logout, and a link to account deletion. Two
 * dialogs, logout confirmation and name editing, are driven by local flags and drawn after the
 * main column.
 */
@Composable
fun AccountScreen() {
    val c = Cinema.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading and error are shared by every action run through perform, so only the most recent
    // action's progress and failure are visible at a time.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var nameDialog by remember { mutableStateOf(false) }
    // WeChat binding: null until loaded; wechatBusy is set while a bind is in progress.
    var wechatBound by remember { mutableStateOf<Boolean?>(null) }
    var wechatNickname by remember { mutableStateOf("") }
    var wechatBusy by remember { mutableStateOf(false) }

    // Runs an account action in the background, tracking progress and the last error.
    fun perform(block: suspend () -> Unit) {
        scope.launch {
            loading = true
            error = null
            try {
                block()
            } catch (e: Exception) {
                error = e.message
            } finally {
                loading = false
            }
        }
    }

    // runCatching swallows any failure, so a failed lookup leaves the previous wechatBound and
    // nickname in place; on first load that means null, which shows the bind label and chevron.
    suspend fun loadWechat() {
        // Both fields are written inside the same block, so if wechatBinding throws, neither value
        // changes.
        runCatching {
            val binding = Account.wechatBinding()
            wechatBound = binding.bound
            wechatNickname = binding.nickname.orEmpty()
        }
    }

    // Keyed on Account.scope, so the effect is relaunched when that value changes and only reloads
    // the profile while someone is logged in.
    LaunchedEffect(Account.scope) {
        if (Account.isLoggedIn()) attempt { Account.reloadProfile() }
    }
    // The "copied" hint resets after a short delay.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1800)
            copied = false
        }
    }

    // This is a separate effect with the same key as the profile reload, so the WeChat lookup runs
    // alongside the reload rather than after it.
    LaunchedEffect(Account.scope) {
        if (Account.isLoggedIn()) {
            loadWechat()
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTopBar(
            title = if (Account.isLoggedIn()) tr("ئابونت ئۇچۇرى") else "",
        )

        if (!Account.isLoggedIn()) {
            LoginRequiredState(
                icon = Icons.Filled.Check,
                message = tr("كىرگەندىن كېيىن خاتىرىلىرىڭىز بارلىق ئۈسكۈنىلەردە ماس قەدەملىشىدۇ."),
            )
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Profile header: avatar, name and copyable member ID.
                Column(
                    Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The picked image bytes are uploaded and then the profile is reloaded in one
                    // perform block, so if the upload throws, the reload is skipped and the error
                    // is shown.
                    val pickAvatar = rememberAvatarPicker { bytes ->
                        perform { Account.request("member/avatar", avatar = bytes); Account.loadProfile() }
                    }
                    AccountAvatar(
                        source = Account.avatarUrl,
                        size = 96.dp,
                        modifier = Modifier.tap { pickAvatar() },
                    )
                    // Falls back to a generic label when the username is empty, so the header
                    // never shows a blank line.
                    val name = Account.username.ifEmpty { tr("ئابونت") }
                    Text(
                        name,
                        color = c.foreground,
                        fontSize = 19.8.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Forcing left-to-right keeps the "ID" text ahead of the number and the copy
                    // icon after it, even when the surrounding layout is right-to-left.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(
                        Modifier
                            .heightIn(min = 32.dp)
                            .tap { copyText(ctx, Account.memberId); copied = true },
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("ID ${Account.memberId}", color = AccountGroup.secondary(), fontSize = 13.5.sp)
                        Icon(
                            if (copied) Icons.Filled.Check else Icons.Outlined.FileCopy,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = AccountGroup.secondary(),
                        )
                    }
                    }
                    if (copied)
                        Text(tr("ID كۆچۈرۈلدى"), color = AccountGroup.secondary(), fontSize = 10.8.sp)
                }

                // Settings group: name, phone and WeChat rows.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(AccountGroup.RADIUS))
                        .background(c.panel),
                ) {
                    AccountGroupRow(
                        icon = Icons.Filled.Person,
                        title = tr("ئابونت نامى"),
                        tint = AccountGroup.GRAY,
                        onClick = { nameDialog = true },
                    ) { }
                    AccountGroupDivider()
                    // A null phone becomes an empty string, so an empty string and null are both
                    // treated as unbound.
                    val phone = Account.boundPhone.orEmpty()
                    // A bound phone is shown dimmed and can't be changed here.
                    Box(Modifier.alpha(if (phone.isNotEmpty()) 0.5f else 1f)) {
                    AccountGroupRow(
                        icon = Icons.Filled.Phone,
                        title = tr("تېلېفون نومۇرى"),
                        tint = AccountGroup.GREEN,
                        chevron = phone.isEmpty(),
                        onClick = if (phone.isEmpty()) {
                            { Nav.push { BindPhoneScreen() } }
                        } else null,
                    ) {
                        // Keeps the digits of the phone number in their natural left-to-right
                        // order inside a right-to-left layout.
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            Text(
                                phone.ifEmpty { tr("باغلاش") },
                                color = if (phone.isEmpty()) c.accent else AccountGroup.secondary(),
                                fontSize = 15.3.sp,
                                maxLines = 1,
                            )
                        }
                    }
                    }
                    AccountGroupDivider()
                    // onClick is null while WeChat is bound or a bind is running, so repeated taps
                    // cannot start a second bind. wechatBusy is separate from loading, so this row
                    // shows its own spinner, but errors still go to the shared error text.
                    AccountGroupRow(
                        icon = Icons.Filled.ChatBubble,
                        title = tr("ئۈندىدار"),
                        tint = AccountGroup.WECHAT,
                        chevron = wechatBound != true,
                        onClick = if (wechatBound != true && !wechatBusy) {
                            {
                                // The nickname is refreshed only after bindWechat returns
                                // normally; if it throws, loadWechat is skipped and wechatBound
                                // keeps its old value.
                                scope.launch {
                                    wechatBusy = true
                                    error = null
                                    try {
                                        Account.bindWechat(ctx)
                                        loadWechat()
                                    } catch (e: Exception) {
                                        error = e.message
                                    } finally {
                                        wechatBusy = false
                                    }
                                }
                            }
                        } else null,
                    ) {
                        // wechatBusy is checked first, so during a bind the spinner replaces both
                        // the nickname and the bind label.
                        when {
                            wechatBusy -> CircularProgressIndicator(
                                Modifier.size(16.dp),
                                color = c.foreground.copy(alpha = 0.5f),
                                strokeWidth = 2.dp,
                            )
                            // A bound account with no nickname shows an empty trailing text,
                            // because loadWechat stores a null nickname as "".
                            wechatBound == true ->
                                Text(wechatNickname, color = AccountGroup.secondary(), fontSize = 15.3.sp, maxLines = 1)
                            else -> Text(tr("باغلاش"), color = c.accent, fontSize = 15.3.sp)
                        }
                    }
                }

                // This spinner tracks only actions run through perform: avatar upload, name change
                // and logout.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.size(22.dp),
                        color = c.foreground.copy(alpha = 0.5f),
                        strokeWidth = 2.dp,
                    )
                }
                error?.let {
                    Text(it, color = SystemRed, fontSize = 15.3.sp)
                }

                // The logout button only raises the confirmation dialog; the logout itself starts
                // from the dialog's confirm callback.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = AccountGroup.ROW)
                        .clip(RoundedCornerShape(AccountGroup.RADIUS))
                        .background(c.panel)
                        .tap { confirmLogout = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(tr("چېكىنىش"), color = SystemRed, fontSize = 15.3.sp)
                }
                // Opens the account deletion page on top of the current page; this link has no
                // confirmation of its own because that page asks for one.
                Text(
                    "注销账号",
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .wrapContentHeight()
                        .tap { Nav.push { AccountDeletionScreen() } },
                    color = AccountGroup.secondary(),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Default,
                )
            }
        }

        if (confirmLogout) {
            // The dialog flag is cleared before the logout starts, so the dialog closes
            // immediately while the shared spinner shows progress.
            LogoutConfirm(
                avatarUrl = Account.avatarUrl,
                name = Account.username,
                onCancel = { confirmLogout = false },
                onConfirm = { confirmLogout = false; perform { Account.logout() } },
            )
        }

        if (nameDialog) {
            // This remember sits inside the if, so the input state is dropped when the dialog
            // closes and is seeded again from the current username each time the dialog opens.
            val nameInput = remember { mutableStateOf(Account.username) }
            AlertDialog(
                onDismissRequest = { nameDialog = false },
                title = { Text(tr("ئابونت نامى")) },
                text = {
                    FormInput(
                        value = nameInput.value,
                        onValueChange = { nameInput.value = it },
                        hint = "",
                    )
                },
                confirmButton = {
                    Text(tr("ساقلاش"), fontWeight = FontWeight.Medium,
                        modifier = Modifier.tap {
                            // The trimmed value is read before the dialog closes; an all-blank
                            // entry is sent as an empty name, because no check is made here.
                            val newName = nameInput.value.trim()
                            nameDialog = false
                            perform { Account.changeName(newName) }
                        })
                },
                dismissButton = {
                    Text(tr("بىكار قىلىش"), fontWeight = FontWeight.Medium,
                        modifier = Modifier.tap { nameDialog = false })
                },
            )
        }
    }
}

/** Red for destructive actions and error messages. */
internal val SystemRed = Color(0xFFFF3B30)

/**
 * Two steps run on this page: a valid number gets an SMS code, which fixes sentPhone and reveals
 * the code field and bind button; then the code is bound together with sentPhone. The sending flag
 * is shared by both steps.
 */
@Composable
fun BindPhoneScreen() {
    val colors = Cinema.colors
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sentPhone by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each decrement changes the key of the effect below, which relaunches it for the next
    // one-second tick. Starting from 60, this gives about 60 ticks down to 0, where the chain
    // stops.
    var countdown by remember { mutableIntStateOf(0) }
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown -= 1 }
    }
    // Needs exactly 11 digits with a leading 1. Ten digits, or eleven digits starting with 2,
    // fail, and sendCode then returns without showing any error.
    val phoneValid = phone.length == 11 && phone.startsWith("1")

    fun sendCode() {
        // sending stays true while a request is in flight, so repeated taps cannot start a second
        // send until the result arrives.
        if (!phoneValid || sending || countdown > 0) return
        sending = true; error = null
        // On success the number is fixed in sentPhone, any old code is cleared and the 60-second
        // countdown starts; sending is reset after either result.
        scope.launch { when (val result = AccountApi.sendSms(phone, "bind_phone")) { is NkResult.Ok -> { sentPhone = phone; code = ""; countdown = 60 }; is NkResult.Err -> error = result.message }; sending = false }
    }
    // Binds sentPhone rather than the current text field, so editing the number after the code was
    // sent does not change which number is bound.
    fun bind() {
        sending = true; error = null
        // On success the returned data is handed to AuthManager.setPhone and the error is cleared;
        // on failure the server message is shown. sending resets in both cases.
        scope.launch { when (val result = AccountApi.bindPhone(sentPhone, code)) { is NkResult.Ok -> { AuthManager.setPhone(result.data); error = null }; is NkResult.Err -> error = result.message }; sending = false }
    }

    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("تېلېفون باغلاش"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(tr("تېلېفون نومۇرىنى باغلاش"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.foreground)
            Text(tr("باغلىغاندىن كېيىن تېلېفون نومۇرى بىلەنمۇ كىرەلەيسىز."), fontSize = 14.sp, color = colors.foreground.copy(alpha = 0.55f))
            // phone + code, forced LTR
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(phone, {
                        // Non-digits are dropped and the value is capped at 11 characters, so
                        // "12a34" becomes "1234". Any shown error is cleared on every edit.
                        phone = it.filter { c -> c.isDigit() }.take(11); error = null
                    }, placeholder = { Text(tr("تېلېفون نومۇرى"), fontFamily = FontFamily.SansSerif) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
                    // The code field appears only after a send has succeeded, and it keeps at most
                    // 6 digits.
                    if (sentPhone.isNotEmpty()) OutlinedTextField(code, { code = it.filter { c -> c.isDigit() }.take(6) },
                        placeholder = { Text(tr("تەستىقلاش كودى")) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth())
                }
            }
            error?.let { Text(it, color = SystemRed, fontSize = 14.sp) }
            // During the countdown it shows the seconds left and does not send.
            SecondaryButton(if (countdown > 0) tr("قايتا ئەۋەتىش ({0})", countdown) else if (sentPhone.isEmpty()) tr("كود ئەۋەتىش") else tr("قايتا ئەۋەتىش"), onClick = ::sendCode)
            if (sentPhone.isNotEmpty()) {
                // With the 6-digit cap on the field, the button is enabled for codes of 4 to 6
                // digits.
                PrimaryButton(tr("باغلاش"), enabled = code.length >= 4, busy = sending, onClick = ::bind)
            }
        }
    }
}

/**
 * The user reads the rules, ticks the agreement, taps the red button and confirms in an alert,
 * which launches deleteAccount. Until the box is ticked the button is dimmed and does not respond
 * to taps.
 */
@Composable
fun AccountDeletionScreen() {
    val c = Cinema.colors
    val scope = rememberCoroutineScope()
    var agreed by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // busy and errorState are kept as holders rather than only as delegates, so the same objects
    // this screen reads can be passed to deleteAccount; submitted and error are delegated views of
    // them.
    val busy = remember { mutableStateOf(false) }
    var submitted by busy
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The bullet list below is drawn in this order.
    val rules = listOf(
        tr("ھېسابات ئۇچۇرى، باش سۈرەت ۋە تەخەللۇس ئۆچۈرۈلىدۇ، ئەسلىگە كەلتۈرگىلى بولمايدۇ."),
        tr("ئىشلىتىلمىگەن ئەزالىق ۋاقتى، نومۇر ۋە تەشۋىق كىرىمى بىكار بولىدۇ."),
        tr("كۆرۈش خاتىرىسى، ساقلىغانلار ۋە باغلانغان تېلېفون نومۇرى، ئۈندىدار ئۈزۈلىدۇ."),
        tr("زاكاز خاتىرىسى قانۇن بويىچە ساقلىنىدۇ، لېكىن سىزگە باغلانمايدۇ."),
        tr("ئوخشاش تېلېفون نومۇرى ياكى ئۈندىدار بىلەن قايتا كىرسىڭىز، يېڭى ھېسابات قۇرۇلىدۇ."),
    )

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageTopBar("注销账号")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr("ھېساباتنى ئەمەلدىن قالدۇرۇشتىن بۇرۇن تۆۋەندىكىلەرنى ئوقۇڭ:"), color = c.foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)

            GroupCard {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    // Each rule gets a 6 dp accent dot with 8 dp of top padding and top alignment,
                    // so the dot stays next to the first line when a rule wraps.
                    for (rule in rules) {
                        Row(verticalAlignment = Alignment.Top) {
                            Box(Modifier.padding(top = 8.dp).size(6.dp).clip(CircleShape).background(c.accent))
                            Spacer(Modifier.width(8.dp))
                            Text(rule, color = c.foreground, fontSize = 14.sp)
                        }
                    }
                }
            }

            // Tapping anywhere on the row toggles agreement; the checkbox's own callback sets the
            // value directly, so both paths keep the same flag.
            Row(
                Modifier.fillMaxWidth().tap { agreed = !agreed },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = agreed, onCheckedChange = { agreed = it }, colors = CheckboxDefaults.colors(checkedColor = c.accent))
                Text(tr("يۇقىرىقى مەزمۇنلارنى ئوقۇدۇم ۋە چۈشەندىم"), color = c.foreground, fontSize = 14.sp)
            }

            error?.let { Text(it, color = SystemRed, fontSize = 13.sp) }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.panel)
                    .then(if (agreed && !submitted) Modifier.tap { confirming = true } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The dimming depends only on agreed, so the text stays fully red while a
                // submitted request runs, even though taps are ignored.
                Text("注销账号", color = SystemRed.copy(if (agreed) 1f else 0.45f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    if (confirming) {
        // onDismiss only clears confirming; the delete action itself is started from the second
        // button's lambda.
        IosSystemAlert(
            title = tr("راستىنلا ئەمەلدىن قالدۇرامسىز؟"),
            message = tr("بۇ مەشغۇلاتنى ئەسلىگە قايتۇرغىلى بولمايدۇ."),
            buttons = listOf(
                IosAlertButton(tr("ۋاز كېچىش"), 1),
                IosAlertButton(tr("ئەمەلدىن قالدۇرۇش"), 2) {
                    // Confirming sets submitted, which removes the delete button's tap handler while
                    // the request runs, and clears any earlier error message.
                    scope.launch {
                        submitted = true
                        error = null
                        // The holders go to deleteAccount itself, not their current values, so
                        // whatever that call writes into them is shown on this screen.
                        deleteAccount(errorState, busy)
                    }
                },
            ),
            onDismiss = { confirming = false },
        )
    }
}

// This excerpt covers the lower part of the account screen file: the tappable
// account group row, its thin divider, and small helpers that write and read
// the Compose state holders used by the account, phone binding and account
// deletion screens.

private fun getDeletingFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes straight into the holder, so any composable reading that state recomposes with the new
 * value.
 */
private fun setDeletingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getAgreedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setAgreedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the current value of a nullable text holder; null is returned as it is.
 */
private fun getPasswordText(state: MutableState<String?>): String? = state.value

private fun setPasswordText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * One row of an account settings group: a tinted rounded icon badge, a single-line
 * title, optional trailing content and an optional chevron. The row is only
 * tappable when [onClick] is given.
 */
@Composable
fun AccountGroupRow(
    icon: ImageVector,
    title: String,
    tint: Color = AccountGroup.GRAY,
    chevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    val colors = Cinema.colors
    // The tap modifier comes before the horizontal padding, so the padded edges are also part of
    // the tap area. The minimum height is AccountGroup.ROW, and the row grows if its content is
    // taller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AccountGroup.ROW)
            .then(if (onClick != null) Modifier.tap(onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 29 dp badge with 7 dp corners holds a white 17 dp icon, leaving 6 dp on each side.
        Box(
            modifier = Modifier
                .size(29.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the title take all remaining width, which pushes the trailing content and
        // chevron to the end; a long title is cut at one line.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontSize = 15.3.sp,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // Trailing content is drawn before the chevron, so a value such as the phone number sits
        // just inside the arrow.
        trailing()
        if (chevron) {
            Spacer(Modifier.width(12.dp))
            Icon(
                Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = AccountGroup.tertiary(),
            )
        }
    }
}

/** Hairline separator between rows, indented to start after the icon badge. */
@Composable
fun AccountGroupDivider() {
    // The start padding of 57 dp equals the row's 16 dp padding, plus the 29 dp badge, plus the 12
    // dp spacer, so the line begins exactly where the title text starts.
    Box(
        Modifier
            .padding(start = 57.dp)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(AccountGroup.separator())
    )
}

/**
 * Sets the value on a text holder, and readers of that holder recompose.
 */
internal fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setAccountText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSecondaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhoneInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCodeInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPhoneValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCodeValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Uses intValue on the int-specialised holder, which stores the number without boxing it.
 */
private fun setCountdownValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
