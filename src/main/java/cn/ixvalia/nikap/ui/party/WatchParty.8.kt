package cn.ixvalia.nikap.ui.party

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.delay

// iOS-style alert composable: a dimmed backdrop holding a card with a title,
// an optional message, an optional input field and two buttons.
@Composable
fun IosAlert(
    title: String,
    message: String?,
    field: Pair<String, (String) -> Unit>?,
    confirm: Pair<String, () -> Unit>,
    onCancel: () -> Unit,
) {
    val c = Cinema.colors
    // System back behaves like the cancel button, and only while this alert is composed.
    BackHandler(onBack = onCancel)
    val card = if (c.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val line = if (c.dark) Color.White.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.15f)
    val blue = if (c.dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    // imePadding lifts the alert above the keyboard so the input field stays on screen
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .width(270.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(card)
                .tap { /* swallow taps on the card */ }
        ) {
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = c.foreground, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                message?.let { Text(it, color = c.foreground, fontSize = 13.sp, textAlign = TextAlign.Center) }
                // With a null field there is no input box and no focus request.
                field?.let { (value, onValue) ->
                    val focus = remember { FocusRequester() }
                    // Request focus shortly after the alert has been laid out.
                    LaunchedEffect(Unit) {
                        delay(150)
                        // requestFocus throws if the requester is not yet attached to a laid-out
                        // node; the failure is ignored, so the alert still shows, only without
                        // keyboard focus.
                        runCatching { focus.requestFocus() }
                    }
                    Box(
                        Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth()
                            .height(30.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (c.dark) Color(0xFF1C1C1E) else Color.White)
                            .border(0.5.dp, line, RoundedCornerShape(7.dp))
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The placeholder shows only while the value is empty. It comes before the
                        // text field in the Box, so the field is drawn over it.
                        if (value.isEmpty()) {
                            Text(tr("6 \u062e\u0627\u0646\u0649\u0644\u0649\u0642 \u0626\u06c6\u064a \u0646\u0648\u0645\u06c7\u0631\u0649"), color = c.secondary.copy(alpha = 0.45f), fontSize = 13.sp)
                        }
                        // The caller owns the text: every edit goes to onValue and the field only
                        // shows what comes back. The keyboard's Go key runs the same action as the
                        // confirm button.
                        BasicTextField(
                            value = value,
                            onValueChange = onValue,
                            modifier = Modifier.fillMaxWidth().focusRequester(focus),
                            textStyle = TextStyle(color = c.foreground, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { confirm.second() }),
                            singleLine = true,
                            cursorBrush = SolidColor(c.accent)
                        )
                    }
                }
            }
            // A hairline separates the title and message from the button row.
            Box(Modifier.fillMaxWidth().height(0.5.dp).background(line))
            Row(Modifier.fillMaxWidth().height(44.dp)) {
                // Both buttons have weight 1f around a 0.5dp divider, so each gets (270 - 0.5) / 2
                // = 134.75dp of the card width.
                Box(
                    Modifier.weight(1f).fillMaxHeight().tap(onCancel),
                    contentAlignment = Alignment.Center
                ) { Text(tr("\u0628\u0649\u0643\u0627\u0631 \u0642\u0649\u0644\u0649\u0634"), color = blue, fontSize = 17.sp) }
                Box(Modifier.width(0.5.dp).fillMaxHeight().background(line))
                // Neither button hides the alert here. Each only calls its callback, and the
                // caller must stop composing IosAlert to dismiss it.
                Box(
                    Modifier.weight(1f).fillMaxHeight().tap(confirm.second),
                    contentAlignment = Alignment.Center
                ) { Text(confirm.first, color = blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
