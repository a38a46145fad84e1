package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap

// This excerpt covers the lower part of the account screen file: the tappable
// account group row, its thin divider, and small helpers that write and read
// the Compose state holders used by the account, phone binding and account
// deletion screens.

private fun getDeletingFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing a state holder's value makes composables that read it recompose.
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
 * The password can be null, which is a separate value from an empty string.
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
    // The tap modifier comes before the padding, so the whole row width, padding included, reacts
    // to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AccountGroup.ROW)
            .then(if (onClick != null) Modifier.tap(onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 29dp badge plus the row's 16dp start padding and the 12dp spacer after it puts the
        // title at 57dp, which is where the divider starts.
        Box(
            modifier = Modifier
                .size(29.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the title next to it names the row.
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes all leftover width, and with a single line the title can't push the
        // trailing content or chevron off the row.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontSize = 15.3.sp,
            maxLines = 1,
        )
        // This gap stays even when trailing draws nothing.
        Spacer(Modifier.width(8.dp))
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
    // The 57dp start equals 16dp padding + 29dp badge + 12dp spacer, so the hairline lines up
    // under the title text.
    Box(
        Modifier
            .padding(start = 57.dp)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(AccountGroup.separator())
    )
}

private fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) {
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
 * It writes intValue on the int-specialised holder, so the count isn't boxed.
 */
private fun setCountdownValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
