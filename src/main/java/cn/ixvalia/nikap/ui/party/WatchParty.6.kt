package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the typed chat line and clears the input; a failure is shown as the room notice. */
private fun send(scope: CoroutineScope, text: MutableState<String>) {
    val t = text.value
    // Whitespace-only input sends nothing and leaves the field as typed.
    if (t.isBlank()) return
    // The field is cleared before the send starts, so a second tap finds it blank and can't resend
    // the same line.
    text.value = ""
    scope.launch {
        try {
            WatchParty.say(t)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the scope stops the send instead of being
            // shown as a room notice.
            throw e
        } catch (e: Exception) {
            // A null message is stored as-is as the notice.
            WatchParty.notice = e.message
        }
    }
}

/**
 * Unlike send, failures from the action are not caught here.
 */
private fun launchAction(scope: CoroutineScope, action: () -> Unit) {
    scope.launch { action() }
}

/** One chat line: join / leave / end notices are centred, messages align by sender. */
@Composable
private fun Bubble(m: WatchParty.Message) {
    val colors = Cinema.colors
    val mine = m.memberId == Account.memberId
    // Any kind besides the three notices is drawn as a chat message.
    when (m.kind) {
        "join", "leave", "end" -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                when (m.kind) {
                    "join" -> tr("{0} \u0643\u0649\u0631\u062f\u0649", m.nickname)
                    "leave" -> tr("{0} \u0686\u0649\u0642\u0649\u067e \u0643\u06d5\u062a\u062a\u0649", m.nickname)
                    else -> tr("\u0628\u0649\u0644\u0644\u06d5 \u0643\u06c6\u0631\u06c8\u0634 \u0626\u0627\u062e\u0649\u0631\u0644\u0627\u0634\u062a\u0649")
                },
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(colors.ink.copy(alpha = 0.05f))
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = colors.secondary.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
        }
        else -> Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Own messages omit the nickname and sit at the end edge.
            if (!mine) {
                Text(m.nickname, color = colors.secondary.copy(alpha = 0.6f), fontSize = 11.sp)
            }
            Text(
                m.content,
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) colors.accent else colors.ink.copy(alpha = 0.06f))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (mine) Color.White else colors.foreground,
                fontSize = 14.sp,
            )
        }
    }
}
