package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Red for destructive actions and error messages. */
private val SystemRed = Color(0xFFFF3B30)

@Composable
fun AccountScreen() {
    val c = Cinema.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var nameDialog by remember { mutableStateOf(false) }
    // WeChat binding: null until loaded; wechatFlag is set while a bind is in progress.
    var wechatBound by remember { mutableStateOf<Boolean?>(null) }
    var wechatNickname by remember { mutableStateOf("") }
    var wechatFlag by remember { mutableStateOf(false) }

    // Runs an account action in the background, tracking progress and the last error.
    fun perform(block: suspend () -> Unit) {
        // Each action clears the previous error before it starts, and the spinner is cleared in
        // finally on success or failure. An exception with no message leaves error null, so no
        // error text appears. If two actions overlap, the first one to finish hides the spinner.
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

    suspend fun loadWechat() {
        // Failures are swallowed here, so wechatBound keeps its old value. While it is still null,
        // the row below treats WeChat as unbound and offers to bind it.
        runCatching {
            val w = Account.wechatBinding()
            wechatBound = w.bound
            wechatNickname = w.nickname.orEmpty()
        }
    }

    // This is keyed on Account.scope, so the refresh runs again only when that value changes, not
    // on every recomposition. It is skipped while logged out.
    LaunchedEffect(Account.scope) {
        if (Account.isLoggedIn()) attempt { Account.refreshLogin() }
    }
    // The "copied" hint resets after a short delay.
    LaunchedEffect(copied) {
        // Keyed on copied, so setting it to true starts the 1800 ms wait. A tap while it is
        // already true does not change the key, so the wait does not restart.
        if (copied) {
            delay(1800)
            copied = false
        }
    }

    // Also keyed on Account.scope, so the binding state is reloaded for each new scope while
    // logged in.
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
        // The title is blank while logged out, and the login prompt below takes the place of the
        // body.
        PageTopBar(
            title = if (Account.isLoggedIn()) tr("ئابونت ئۇچۇرى") else "",
        )

        if (!Account.isLoggedIn()) {
            LoginRequiredState(
                icon = Icons.Filled.Check,
                text = tr("كىرگەندىن كېيىن خاتىرىلىرىڭىز بارلىق ئۈسكۈنىلەردە ماس قەدەملىشىدۇ."),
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
                    val pickAvatar = rememberAvatarPicker { }
                    AccountAvatar(
                        url = Account.avatarUrl,
                        size = 96.dp,
                        modifier = Modifier.tap { pickAvatar() },
                    )
                    // Falls back to a generic label when the username is empty.
                    val name = Account.username.ifEmpty { tr("ئابونت") }
                    Text(
                        name,
                        color = c.foreground,
                        fontSize = 19.8.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Forced left-to-right so "ID" stays before the number and the icon stays
                    // after it, even when the surrounding layout runs right-to-left.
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
                    // Shown only while copied is true, which is at most 1800 ms after a copy.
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
                        iconColor = AccountGroup.GRAY,
                        onClick = { nameDialog = true },
                    ) { }
                    AccountGroupDivider()
                    // A null phone and an empty phone both count as not bound.
                    val phone = Account.boundPhone.orEmpty()
                    // A bound phone is shown dimmed and can't be changed here.
                    Box(Modifier.alpha(if (phone.isNotEmpty()) 0.5f else 1f)) {
                    // With a null onClick and no arrow, a bound phone row does not respond to
                    // taps.
                    AccountGroupRow(
                        icon = Icons.Filled.Phone,
                        title = tr("تېلېفون نومۇرى"),
                        iconColor = AccountGroup.GREEN,
                        showArrow = phone.isEmpty(),
                        onClick = if (phone.isEmpty()) {
                            { Nav.push { BindPhoneScreen() } }
                        } else null,
                    ) {
                        // Keeps the digits of the phone number in left-to-right order inside a
                        // right-to-left layout.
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
                    // cannot start a second bind. wechatFlag is separate from loading, so this row
                    // shows its own spinner, but errors still go to the shared error text.
                    AccountGroupRow(
                        icon = Icons.Filled.ChatBubble,
                        title = tr("ئۈندىدار"),
                        iconColor = AccountGroup.WECHAT,
                        showArrow = wechatBound != true,
                        onClick = if (wechatBound != true && !wechatFlag) {
                            {
                                scope.launch {
                                    wechatFlag = true
                                    error = null
                                    try {
                                        Account.bindWechat(ctx)
                                        // Reloads after binding so the bound state and nickname
                                        // come from Account.wechatBinding rather than being
                                        // assumed. If that reload fails, the row keeps its
                                        // previous state.
                                        loadWechat()
                                    } catch (e: Exception) {
                                        error = e.message
                                    } finally {
                                        wechatFlag = false
                                    }
                                }
                            }
                        } else null,
                    ) {
                        // wechatFlag is checked first, so during a bind the spinner replaces both
                        // the nickname and the bind label.
                        when {
                            wechatFlag -> CircularProgressIndicator(
                                Modifier.size(16.dp),
                                color = c.foreground.copy(alpha = 0.5f),
                                strokeWidth = 2.dp,
                            )
                            wechatBound == true ->
                                Text(wechatNickname, color = AccountGroup.secondary(), fontSize = 15.3.sp, maxLines = 1)
                            else -> Text(tr("باغلاش"), color = c.accent, fontSize = 15.3.sp)
                        }
                    }
                }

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
                Text(
                    "注销账号",
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .wrapContentHeight()
                        .tap { Nav.push { DeleteAccountScreen() } },
                    color = AccountGroup.secondary(),
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Default,
                )
            }
        }

        if (confirmLogout) {
            // The dialog closes before the logout starts, so progress and any error appear on the
            // screen itself.
            LogoutConfirm(
                avatarUrl = Account.avatarUrl,
                name = Account.username,
                onCancel = { confirmLogout = false },
                onConfirm = { confirmLogout = false; perform { Account.logout() } },
            )
        }

        if (nameDialog) {
            // Remembered inside the if, so the field starts from the current username each time
            // the dialog opens instead of keeping text from an earlier edit.
            val txt = remember { mutableStateOf(Account.username) }
            AlertDialog(
                onDismissRequest = { nameDialog = false },
                title = { Text(tr("ئابونت نامى")) },
                text = {
                    FormInput(
                        value = txt.value,
                        onValueChange = { txt.value = it },
                        hint = "",
                    )
                },
                confirmButton = {
                    Text(tr("ساقلاش"), fontWeight = FontWeight.Medium,
                        modifier = Modifier.tap {
                            // The name is trimmed and captured before the dialog closes.
                            // changeName receives exactly this value, and an empty result is not
                            // checked here.
                            val n = txt.value.trim()
                            nameDialog = false
                            perform { Account.changeName(n) }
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
