package cn.ixvalia.nikap.ui.account

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import cn.ixvalia.nikap.R
import kotlinx.coroutines.CoroutineScope

// Single-line account input; entered text is cut to 20 characters.
@Composable
internal fun AccountInputField(value: MutableState<String>) {
    val text by value
    OutlinedTextField(
        value = text,
        onValueChange = remember { { next: String -> writeInput(value, next.take(20)) } },
        singleLine = true
    )
}

@Composable
internal fun AccountConfirmButton(
    scope: CoroutineScope,
    value: MutableState<String>,
    actionDialogOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    actionError: MutableState<String>
) {
    // Confirm stays disabled while the input is empty or holds only whitespace.
    val canConfirm = readInput(value).isNotBlank()
    // The click handler is kept across recompositions and rebuilt only when scope changes.
    TextButton(
        onClick = remember(scope) {
            {
                // The dialog is closed first, before the action is started.
                setDialogOpen(actionDialogOpen, false)
                // The submit action is built from the input at click time, so it sees the latest
                // entered text.
                perform(scope, busy, actionError, accountScreenSubmitAction(value))
            }
        },
        content = { Text(stringResource(R.string.confirm)) },
        enabled = canConfirm
    )
}

@Composable
internal fun AccountCancelButton(actionDialogOpen: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { setDialogOpen(actionDialogOpen, false) } },
        content = { Text(stringResource(R.string.cancel)) }
    )
}
