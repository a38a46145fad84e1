/*
 * Holds shared pieces of the account pages: a full-width single-line text field, a logout
 * confirmation dialog, and an avatar picker. The picker registers an activity-result launcher
 * while composing and returns a lambda that starts the system photo picker. That lambda should be
 * called from an event such as a click, not during composition. The chosen image is read whole
 * into memory off the main thread, and the bytes are then handed to the callback.
 */
package cn.ixvalia.nikap.ui.account

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Single-line text field of the account forms, with [hint] as placeholder. */
@Composable
internal fun FormInput(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visual: VisualTransformation = VisualTransformation.None,
) {
    // `fillMaxWidth` is appended after the caller's modifier, so the caller's padding or size
    // modifiers apply before the field is stretched to full width.
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        placeholder = { Text(hint) }, singleLine = true, keyboardOptions = keyboard,
        keyboardActions = keyboardActions, visualTransformation = visual,
    )
}

/** Asks before logging out, showing whose account it is. */
@Composable
internal fun LogoutConfirm(avatarUrl: String, name: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // A tap outside the dialog or the back key calls `onCancel`, the same as the dismiss button.
    // Only the confirm button calls `onConfirm`.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { AccountAvatar(avatarUrl, 56.dp) },
        title = { Text(name.ifEmpty { tr("ئابونت") }, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
                // The column only centres this single question under the avatar and name.
                Text(tr("چېكىنەمسىز؟"), color = Cinema.colors.foreground)
            }
        },
        confirmButton = { TextButton(onConfirm) { Text(tr("چېكىنىش"), color = SystemRed) } },
        dismissButton = { TextButton(onCancel) { Text(tr("ۋاز كېچىش")) } },
    )
}

/** Returns an action that opens the system image picker and hands the chosen image's bytes to [onPicked]. */
@Composable
internal fun rememberAvatarPicker(onPicked: (ByteArray) -> Unit): () -> Unit {
    // Taken during composition, so the later read can reach the content resolver from inside the
    // coroutine.
    val context = LocalContext.current
    // The scope ends when this composable leaves composition. A read still running then is
    // cancelled, and `onPicked` is not called.
    val scope = rememberCoroutineScope()
    // The uri is null when the user closes the picker without choosing, and then nothing happens.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // The file is read on the IO dispatcher. `withContext` then returns to the scope's
            // dispatcher before `onPicked` runs.
            val bytes = withContext(Dispatchers.IO) {
                // A stream that cannot be opened (null) or an exception while reading both end as
                // null, so a failed read gives no callback at all.
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            if (bytes != null) onPicked(bytes)
        }
    }
    // `ImageOnly` limits the picker to images, so no videos can be chosen.
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}
