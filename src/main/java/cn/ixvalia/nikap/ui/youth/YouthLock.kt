/*
 * Shows a full-screen lock on top of the app and feeds the youth clock with foreground time.
 * YouthOverlay watches the host lifecycle, and while the app is resumed it calls YouthClock.tick
 * every 15 seconds. After consent it may show a dialog that pushes YouthModeScreen. YouthOverlay
 * renders YouthLockView only when consent is given, YouthMode.enabled is true and YouthClock.lock
 * is non-null. YouthLockView picks its icon and text by whether the lock is NIGHT, and it can
 * reveal YouthPinField, which collects four digits and passes them to YouthClock.extend.
 */
package cn.ixvalia.nikap.ui.youth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.profile.YouthMode
import cn.ixvalia.nikap.ui.profile.YouthModeScreen

import kotlinx.coroutines.delay

/**
 * Youth protection overlay: counts foreground time, suggests youth mode once
 * consent is given, and shows the lock screen while the youth clock reports a lock.
 */
@Composable
fun YouthOverlay(consentAgreed: Boolean) {
    // Both values are read on every recomposition, and the final check below uses these snapshots
    // to decide whether the lock view is drawn.
    val lock: YouthClock.Lock? = YouthClock.lock
    val enabled: Boolean = YouthMode.enabled

    // Time accounting: only counts the time spent while the app is resumed.
    val lifecycle: Lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts as true, so counting begins at once, before the observer reports any event.
    var resumed: Boolean by remember { mutableStateOf(value = true) }

    // Keyed on the lifecycle, so a new lifecycle owner removes the old observer before a new one
    // is added. Events other than ON_RESUME and ON_PAUSE leave the flag unchanged.
    DisposableEffect(lifecycle) {
        val obs: LifecycleEventObserver =
            LifecycleEventObserver { _, e: Lifecycle.Event ->
                if (e == Lifecycle.Event.ON_RESUME) {
                    resumed = true
                } else if (e == Lifecycle.Event.ON_PAUSE) {
                    resumed = false
                }
            }
        lifecycle.addObserver(obs)
        onDispose {
            lifecycle.removeObserver(obs)
        }
    }

    // A change to either key cancels the running loop and starts this block again, so pausing
    // stops the ticking right away. While paused the block returns at once and nothing is counted.
    // On resume, evaluate runs before the first tick.
    LaunchedEffect(key1 = resumed, key2 = enabled) {
        if (!resumed) {
            return@LaunchedEffect
        }
        YouthClock.evaluate()
        
        while (true) {
            // Only whole intervals are counted. For example, if the app is resumed for 40 seconds,
            // two ticks of 15.0 are sent, and the last 10 seconds are dropped when the pause
            // cancels the delay.
            delay(15_000)
            YouthClock.tick(15.0)
        }
    }

    // Once consent is given, suggest youth mode if the clock asks for it.
    var prompt: Boolean by remember { mutableStateOf(value = false) }
    
    // The block runs again each time consentAgreed changes. If consent is withdrawn during the
    // 1200 ms wait, the coroutine is cancelled and no prompt is raised.
    LaunchedEffect(key1 = consentAgreed) {
        if (!consentAgreed) {
            return@LaunchedEffect
        }
        delay(1200)
        if (YouthClock.shouldPrompt()) {
            prompt = true
        }
    }

    // The dialog is drawn before the lock check below. This means it can appear even when no lock
    // is active. Each of its buttons, and dismissing it, clears the prompt flag.
    if (prompt) {
        AppDirection {
            AlertDialog(
                onDismissRequest = { prompt = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            prompt = false
                            Nav.push { YouthModeScreen() }
                        },
                        content = { Text(tr("\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649\u0646\u0649 \u0626\u06d0\u0686\u0649\u0634")) }
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = { prompt = false },
                        content = { Text(tr("\u0628\u0649\u0644\u062f\u0649\u0645")) }
                    )
                },
                title = { Text(tr("\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649")) },
                text = { Text(tr("\u0642\u06c7\u0631\u0627\u0645\u0649\u063a\u0627 \u064a\u06d5\u062a\u0645\u0649\u06af\u06d5\u0646\u0644\u06d5\u0631\u0646\u0649 \u0642\u0648\u063a\u062f\u0627\u0634 \u0626\u06c8\u0686\u06c8\u0646 \u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649 \u062a\u06d5\u0645\u0649\u0646\u0644\u06d5\u064a\u0645\u0649\u0632. \u0626\u0627\u0686\u0642\u0627\u0646\u062f\u0649\u0646 \u0643\u06d0\u064a\u0649\u0646 \u067e\u06d5\u0642\u06d5\u062a \u0645\u0627\u0633 \u0645\u06d5\u0632\u0645\u06c7\u0646\u0644\u0627\u0631\u0644\u0627 \u0643\u06c6\u0631\u0633\u0649\u062a\u0649\u0644\u0649\u062f\u06c7 \u06cb\u06d5 \u0626\u0649\u0634\u0644\u0649\u062a\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649 \u0686\u06d5\u0643\u0644\u0649\u0646\u0649\u062f\u06c7. \u00ab\u0645\u06d0\u0646\u0649\u06ad \u2190 \u062a\u06d5\u06ad\u0634\u06d5\u0643\u00bb \u062a\u0649\u0646\u0645\u06c7 \u0626\u0627\u0686\u0627\u0644\u0627\u064a\u0633\u0649\u0632.")) }
            )
        }
    }

    // If any of the three conditions fails, the overlay draws nothing apart from the optional
    // dialog.
    if (!consentAgreed || !enabled || lock == null) {
        return
    }
    YouthLockView(lock = lock)
}

/**
 * Full-screen lock page. Its icon and message follow the lock kind, with NIGHT treated separately
 * and every other lock sharing one branch. It offers a way to enter a PIN to extend the allowed
 * time. Whether the lock page goes away after a successful extend depends on what YouthClock.lock
 * reports afterwards.
 */
@Composable
fun YouthLockView(lock: YouthClock.Lock) {
    val colors = Cinema.colors
    // Back is consumed here and only hides the PIN field.
    var pinVisible: Boolean by remember { mutableStateOf(value = false) }
    // Holds the error shown under the PIN boxes. It is cleared each time the PIN field is opened,
    // so an old error is not carried over.
    var pinError: String? by remember { mutableStateOf<String?>(value = null) }
    
    // The handler is always enabled, so Back never leaves this screen. When the PIN field is
    // already hidden, pressing Back does nothing.
    BackHandler(
        onBack = {
            if (pinVisible) pinVisible = false
        }
    )

    AppDirection {
        // The full-screen box has an empty tap handler and the page background color.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colors.background)
                .tap {},
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = if (lock == YouthClock.Lock.NIGHT) {
                        Icons.Rounded.Bedtime
                    } else {
                        Icons.Rounded.HourglassBottom
                    },
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                    tint = colors.accent
                )
                Text(
                    text = if (lock == YouthClock.Lock.NIGHT) {
                        tr("\u06be\u0627\u0632\u0649\u0631 \u062f\u06d5\u0645 \u0626\u06d0\u0644\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649")
                    } else {
                        tr("\u0628\u06c8\u06af\u06c8\u0646\u0643\u0649 \u0626\u0649\u0634\u0644\u0649\u062a\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649 \u062a\u0648\u0634\u062a\u0649")
                    },
                    color = colors.foreground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = if (lock == YouthClock.Lock.NIGHT) {
                        // NIGHT_START and NIGHT_END fill the {0} and {1} placeholders through tr.
                        tr(
                            "\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649\u062f\u06d5 \u0643\u06d5\u0686 \u0633\u0627\u0626\u06d5\u062a {0}:00 \u062f\u0649\u0646 \u0626\u06d5\u062a\u0649\u06af\u06d5\u0646 {1}:00 \u06af\u0649\u0686\u06d5 \u0626\u0649\u0634\u0644\u06d5\u062a\u0643\u0649\u0644\u0649 \u0628\u0648\u0644\u0645\u0627\u064a\u062f\u06c7.",
                            YouthClock.NIGHT_START, YouthClock.NIGHT_END
                        )
                    } else {
                        // The constant 40 fills the {0} placeholder.
                        tr(
                            "\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649\u062f\u06d5 \u06be\u06d5\u0631 \u0643\u06c8\u0646\u0649 \u0626\u06d5\u06ad \u0643\u06c6\u067e {0} \u0645\u0649\u0646\u06c7\u062a \u0626\u0649\u0634\u0644\u06d5\u062a\u0643\u0649\u0644\u0649 \u0628\u0648\u0644\u0649\u062f\u06c7\u060c \u0626\u06d5\u062a\u06d5 \u064a\u06d5\u0646\u06d5 \u0643\u06c6\u0631\u06c8\u0634\u06d5\u064a\u0644\u0649.",
                            40
                        )
                    },
                    color = colors.secondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )

                if (pinVisible) {
                    // A wrong PIN keeps the field open and sets the error text. YouthPinField has
                    // already cleared its digits, so the user can type again at once.
                    YouthPinField(
                        title = tr("\u06cb\u06d5\u0633\u0649\u064a \u067e\u0627\u0631\u0648\u0644\u0649\u0646\u0649 \u0643\u0649\u0631\u06af\u06c8\u0632\u06c8\u06ad"),
                        message = pinError,
                        onComplete = { pin ->
                            if (YouthClock.extend(pin)) {
                                pinVisible = false
                            } else {
                                pinError = tr("\u067e\u0627\u0631\u0648\u0644 \u062e\u0627\u062a\u0627")
                            }
                        }
                    )
                } else {
                    // The constant 30 fills the {0} placeholder of this link-like text, which is
                    // at least 44 dp tall.
                    Text(
                        text = tr(
                            "\u06cb\u06d5\u0633\u0649\u064a \u067e\u0627\u0631\u0648\u0644\u0649 \u0628\u0649\u0644\u06d5\u0646 {0} \u0645\u0649\u0646\u06c7\u062a \u0626\u06c7\u0632\u0627\u0631\u062a\u0649\u0634",
                            30
                        ),
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .tap {
                                // Opening the field also resets any earlier error message.
                                pinVisible = true
                                pinError = null
                            }
                            .padding(8.dp),
                        color = colors.accent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * 4-digit PIN input: a nearly invisible BasicTextField takes the keyboard input
 * and the visible boxes show the entered digits. The PIN is submitted as soon as
 * 4 digits are entered, with no button.
 */
@Composable
fun YouthPinField(
    title: String,
    message: String?,
    onComplete: (String) -> Unit
) {
    val colors = Cinema.colors
    // Holds only digits, and at most four of them, because onValueChange filters and trims every
    // edit.
    var value: String by remember { mutableStateOf(value = "") }
    var focused: Boolean by remember { mutableStateOf(value = false) }
    val requester = remember { FocusRequester() }

    // Focus is requested once, after a 400 ms delay. Any exception is swallowed, so a failed
    // request leaves the field unfocused until the boxes are tapped.
    LaunchedEffect(Unit) {
        delay(400)
        try {
            requester.requestFocus()
        } catch (e: Throwable) {
        }
    }

    // Restarts whenever the text changes, and does nothing until there are exactly four digits.
    LaunchedEffect(key1 = value) {
        if (value.length != 4) {
            return@LaunchedEffect
        }
        val pin: String = value
        // The 150 ms wait lets the fourth dot show. If a digit is deleted during the wait, value
        // changes, this coroutine is cancelled and nothing is submitted. The text is cleared
        // before onComplete, so the caller gets the PIN while the field is already empty.
        delay(150)
        value = ""
        onComplete(pin)
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = colors.foreground,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Box(contentAlignment = Alignment.Center) {
            // The real input is a 1 dp field that is almost transparent. The number-password
            // keyboard type asks for a numeric keypad. For example, pasting "12a345" is stored as
            // "1234".
            BasicTextField(
                value = value,
                onValueChange = { newValue: String ->
                    value = newValue.filter { c: Char -> c.isDigit() }.take(4)
                },
                modifier = Modifier
                    .size(1.dp)
                    .alpha(0.02f)
                    .focusRequester(focusRequester = requester)
                    .onFocusChanged { focused = it.isFocused },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword
                )
            )
            Ltr {
                Row(
                    modifier = Modifier.tap {
                        // Tapping the visible boxes moves focus back to the hidden field. A failed
                        // request is swallowed, as in the first attempt.
                        try {
                            requester.requestFocus()
                        } catch (e: Throwable) {
                        }
                    },
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each box shows a dot for a digit already typed.
                    repeat(times = 4) { i: Int ->
                        val active = i == value.length && focused
                        // Only the ink color is given 0.18 alpha; the accent color is used as it
                        // is. The highlighted box is the one at index value.length, and only while
                        // the hidden field has focus. With two digits typed, box 2 is highlighted.
                        // With four digits typed, no box is highlighted, because the indices stop
                        // at 3.
                        Box(
                            modifier = Modifier
                                .size(width = 52.dp, height = 58.dp)
                                .clip(shape = RoundedCornerShape(12.dp))
                                .border(
                                    width = 1.5.dp,
                                    color = if (active) colors.accent else colors.ink
                                        .copy(alpha = 0.18f),
                                    shape = RoundedCornerShape(12.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (i < value.length) {
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(shape = CircleShape)
                                        .background(color = colors.foreground)
                                )
                            }
                        }
                    }
                }
            }
        }
        // A red line is shown only when the caller passes a non-null message.
        message?.let { text: String ->
            Text(
                text = text,
                color = Color.Red,
                fontSize = 13.sp
            )
        }
    }
}
