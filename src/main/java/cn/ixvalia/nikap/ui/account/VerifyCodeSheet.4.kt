package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private const val CODE_SIZE = 4

@Composable
fun VerifyCodeSheet(
    visible: Boolean,
    presetPhone: String = "",
    onDismiss: () -> Unit,
    onRequestCode: (String) -> Unit,
    onVerify: (phone: String, code: String) -> Unit,
    onResend: (phone: String, code: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val controller = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // A preset phone skips number input and opens directly on code entry.
    val stage = remember { mutableStateOf(if (presetPhone.isBlank()) Stage.INPUT else Stage.ENTERING) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val freeze = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val keyboardShown = remember { mutableStateOf(false) }
    val lastSentAt = remember { mutableLongStateOf(0L) }
    val cooldownUntil = remember { mutableLongStateOf(0L) }
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val shake = remember { Animatable(0f) }
    val fade = remember { Animatable(1f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val closing = remember { mutableStateOf(false) }
    // Read during composition, so the drag callbacks use the sending state of the latest
    // recomposition.
    val locked = sending.value

    // Integer division truncates toward zero, so 2,500 ms left shows 2. An expired cooldown gives
    // a negative value, which is clamped to 0.
    val resendSeconds = ((cooldownUntil.longValue - clock.longValue) / 1000L).toInt().takeIf { it > 0 } ?: 0

    // The effect restarts whenever visible changes. It refreshes the clock every 500 ms so the
    // resend countdown recomposes, and the loop ends once the sheet is hidden.
    LaunchedEffect(visible) {
        while (visible) {
            clock.longValue = System.currentTimeMillis()
            delay(500L)
        }
    }

    AnimatedVisibility(visible = visible) {
        // Dragging only moves the sheet downwards from its resting position.
        val dragState = rememberDraggableState { delta ->
            if (!locked) {
                offsetY.floatValue = (offsetY.floatValue + delta).coerceAtLeast(0f)
            }
        }
        Box(
            modifier = Modifier
                .imePadding()
                .padding(horizontal = 12.dp)
                .padding(bottom = 10.dp)
                .graphicsLayer { translationY = offsetY.floatValue }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocity ->
                        val dragLimit = with(density) { 84.dp.toPx() }
                        val velocityLimit = with(density) { 900.dp.toPx() }
                        if (!locked && (offsetY.floatValue > dragLimit || velocity > velocityLimit)) {
                            close()
                        } else {
                            // Otherwise the sheet animates back to its resting offset of 0.
                            animate(offsetY.floatValue, 0f) { value, _ -> offsetY.floatValue = value }
                        }
                    },
                ),
        ) {
            Card(
                stage.value,
                code.value,
                error.value,
                freeze.value,
                resendSeconds,
                sending.value,
                keyboardShown.value,
                presetPhone,
                shake.value,
                fade.value,
                focusRequester,
                { v ->
                    // Keep only digits, capped at the code length; a full code is submitted right away.
                    val digits = v.filter { it in '0'..'9' }.take(CODE_SIZE)
                    // Clearing the field to empty leaves any error message visible. Only new
                    // digits reset it.
                    if (digits.isNotEmpty()) {
                        error.value = null
                        freeze.value = false
                    }
                    code.value = digits
                    // Auto-submit happens only in the entering stage, so a full code typed in any
                    // other stage is just stored.
                    if (digits.length == CODE_SIZE && stage.value == Stage.ENTERING) {
                        submit(digits)
                    }
                },
                { keyboardShown.value = it },
                ::resend,
                ::close,
            )
        }
    }
}
