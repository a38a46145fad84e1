/*
 * Shows the watch-party member bar, two helpers that start or join a room from the menu, and a
 * bottom action sheet. WatchParty holds the shared room state. The bar reads its room and isHost,
 * and only draws when the room belongs to the given movie. The helpers first clear a WatchPartyUi
 * flag so the dialog closes, then launch a coroutine that creates or joins a room. The sheet
 * covers the screen with a dimmed scrim, and a tap on the scrim, the back key or the cancel button
 * all call the same onCancel.
 */
package cn.ixvalia.nikap.ui.party

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Member bar for a watch party: the room code, the member count, the host hint
// and the row of member avatars followed by the empty slots.
@Composable
fun WatchPartyMemberBar(
    movie: Movie,
    modifier: Modifier = Modifier,
    dark: Boolean = Cinema.colors.dark,
    onCopy: (() -> Unit)? = null,
) {
    // With no active room the bar draws nothing at all.
    val room = WatchParty.room ?: return
    // A room opened for a different movie also hides the bar, so it only appears on the matching
    // movie's screen.
    if (room.movieId != movie.id) return
    val c = Cinema.colors
    val context = LocalContext.current
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("ئۆي نومۇرى: {0}", room.code),
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(c.accent.copy(alpha = 0.15f))
                    .tap { (onCopy ?: { WatchParty.copyCode(context) })() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // Shows occupancy as current over capacity, for example "4/6".
            Text("${room.members.size}/${room.maxMembers}", Modifier.padding(horizontal = 8.dp), color = c.secondary.copy(alpha = 0.7f), fontSize = 12.sp)
            // Only non-host members see the hint line, and it is cut to one line with an ellipsis.
            if (!WatchParty.isHost) {
                Text(tr("ئۆي ئىگىسى قويۇشنى باشقۇرىدۇ، سىز ئاپتوماتىك ئەگىشىسىز"), color = c.secondary.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by member id keeps each avatar's item stable when members join or leave in
            // the middle of the list.
            items(room.members, key = { it.id }) { member ->
                val isHost = member.host
                // Guests are shown under the translated fixed label, and only the host row shows a
                // real nickname. The avatar initial below still uses every member's nickname.
                val label = if (!member.host) tr("مېھمان") else member.nickname
                Column(Modifier.width(52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (isHost) c.accent.copy(alpha = 0.25f) else c.onSurface.copy(alpha = 0.08f))
                            .border(1.5.dp, if (isHost) c.accent else c.secondary.copy(alpha = 0.3f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar initial is the nickname's first character in upper case. An
                        // empty nickname gives "?".
                        Text(member.nickname.firstOrNull()?.uppercaseChar()?.toString() ?: "?", color = if (isHost) c.accent else c.onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = c.secondary.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // 空位
            items(kotlin.math.max(0, room.maxMembers - room.members.size)) {
                // One outlined circle is drawn per free seat. For example, capacity 6 with 4
                // members gives 2 circles. The max() keeps the count at zero if members ever
                // exceed capacity.
                Box(Modifier.width(52.dp), contentAlignment = Alignment.TopCenter) {
                    // The outline is stronger in dark mode so the empty slot stays visible against
                    // the dark background.
                    Box(Modifier.size(40.dp).border(1.dp, c.secondary.copy(alpha = if (dark) 0.4f else 0.25f), CircleShape))
                }
            }
        }
    }
}

/** Closes the menu and starts hosting a watch party for the current movie. */
internal fun startPartyFromMenu(ui: WatchPartyUi, scope: CoroutineScope, movie: Movie, playback: ShortPlayback) {
    // The menu flag is cleared before the coroutine starts, so the menu closes at once rather than
    // after the network work.
    ui.menu = false
    scope.launch {
        // The current room, which may be null, is passed along so it can be left before the new
        // room is created.
        leaveAndCreateRoom(WatchParty.room, movie, playback)
        // The room screen opens only if the party is active for this movie afterwards. If creation
        // fails, ui.room is left unchanged.
        if (WatchParty.isActive(movie.id)) ui.room = true
    }
}

/** Closes the code prompt and joins the room if the entered code has 6 characters. */
internal fun joinPartyWithCode(ui: WatchPartyUi, scope: CoroutineScope, code: MutableState<String>, movie: Movie) {
    // The prompt is closed whatever the input is. The code is trimmed and upper-cased, so " ab12cd
    // " becomes "AB12CD".
    ui.codePrompt = false; val roomCode = code.value.trim().uppercase()
    // The length is checked after trimming. Any other length only sets a notice and launches
    // nothing.
    if (roomCode.length != 6) {
        WatchParty.notice = tr("\u0626\u06c6\u064a \u0646\u0648\u0645\u06c7\u0631\u0649 6 \u062e\u0627\u0646\u0649\u0644\u0649\u0642 \u0628\u0648\u0644\u0649\u062f\u06c7")
    } else {
        // The join runs in the caller's scope, and ui is handed on so joinWatchParty can update
        // the dialog flags.
        scope.launch { joinWatchParty(roomCode, movie, ui) }
    }
}

/** iOS-style action sheet: title/message card, action rows and a separate cancel button. */
@Composable
fun IosActionSheet(title: String, message: String?, actions: List<Pair<String, () -> Unit>>, onCancel: () -> Unit) {
    val c = Cinema.colors
    // The system back key behaves exactly like tapping Cancel.
    BackHandler(onBack = onCancel)
    // The sheet colors follow the theme: an opaque dark gray, or a near-opaque light gray.
    val sheetBg = if (c.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7).copy(alpha = 0.97f)
    val divider = (if (c.dark) Color.White else Color.Black).copy(alpha = 0.12f)
    val accent = Color(if (c.dark) 0xFF0A84FF else 0xFF007AFF)
    // The full-screen scrim cancels on any tap that no inner tap handler catches.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).tap(onCancel),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Empty tap handler keeps taps on the sheet from reaching the scrim
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(sheetBg).tap {}) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(title, color = c.secondary.copy(alpha = 0.7f), fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    message?.let {
                        Text(it, color = c.secondary.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                // Every action row, the first included, gets a hairline above it, which separates
                // it from the header or the previous row.
                for ((label, action) in actions) {
                    Box(Modifier.fillMaxWidth().height(0.5.dp).background(divider))
                    // A row tap only runs its action and does not call onCancel, so closing the
                    // sheet is left to the action.
                    Box(Modifier.fillMaxWidth().height(57.dp).tap(action), contentAlignment = Alignment.Center) {
                        Text(label, color = accent, fontSize = 18.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            // Cancel is a separate rounded card below the action group, and a tap on it calls
            // onCancel.
            Box(
                Modifier.fillMaxWidth().height(57.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (c.dark) Color(0xFF2C2C2E) else Color.White).tap(onCancel),
                contentAlignment = Alignment.Center,
            ) {
                // The cancel label is translated through tr like the other texts.
                Text(tr("\u0628\u0649\u0643\u0627\u0631 \u0642\u0649\u0644\u0649\u0634"), color = accent,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
