package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.UyghurFont
import kotlinx.coroutines.launch

@Composable
private fun RoomPanel(movie: Movie, onClose: () -> Unit) {
    val colors = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }

    fun send() {
        // Whitespace-only drafts are never sent, and sent text has surrounding spaces removed.
        val text = draft.trim()
        if (text.isEmpty()) return
        // Clearing before the launch means a second Send tap in the same frame finds an empty
        // draft and sends nothing twice.
        draft = ""
        scope.launch { WatchParty.sendMessage(text) }
    }

    WatchPartyMemberBar(
        movie,
        Modifier.padding(horizontal = 18.dp),
        colors.dark,
        { WatchParty.copyCode(context) },
    )

    val listState = rememberLazyListState()
    // Keep the newest message in view.
    LaunchedEffect(WatchParty.messages.size) {
        // Without this guard an empty list would scroll to index -1. The effect re-runs only when
        // the count changes, not when a message is edited.
        if (WatchParty.messages.isNotEmpty()) {
            listState.animateScrollToItem(WatchParty.messages.size - 1)
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp, max = 260.dp)
            .padding(horizontal = 18.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Message ids must be unique; LazyColumn fails on duplicate keys.
        items(WatchParty.messages, key = { it.id }) { message ->
            ChatBubble(message)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(50))
                .background(colors.ink.copy(alpha = 0.06f))
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A draft of only spaces hides the placeholder even though it cannot be sent.
            if (draft.isEmpty()) {
                Text(
                    tr("\u0628\u0649\u0631 \u0646\u06d0\u0645\u06d5 \u062f\u06d5\u06ad\u2026"),
                    color = colors.secondary.copy(alpha = 0.4f),
                    fontSize = 14.sp,
                )
            }
            BasicTextField(
                value = draft,
                onValueChange = { draft = it.take(120) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = colors.foreground, fontSize = 14.sp, fontFamily = UyghurFont),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
            )
        }
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = if (draft.isBlank()) 0.35f else 1f))
                .tap { send() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }

    Text(
        if (WatchParty.isHost) {
            tr("\u0626\u06c6\u064a\u0646\u0649 \u062a\u0627\u0642\u0627\u0634")
        } else {
            tr("\u0626\u06c6\u064a\u062f\u0649\u0646 \u0686\u0649\u0642\u0649\u0634")
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .tap { scope.launch { WatchParty.leave(); onClose() } }
            .padding(vertical = 10.dp),
        color = Color(0xFFFF3B30),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}
