package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap

// Member bar for a watch party: the room code, the member count, the host hint
// and the row of member avatars followed by the empty slots.
@Composable
fun WatchPartyMemberBar(
    movie: Movie,
    modifier: Modifier = Modifier,
    dark: Boolean = Cinema.colors.dark,
    onCopy: (() -> Unit)? = null,
) {
    // Nothing is drawn without a room or when the room belongs to another movie.
    val room = WatchParty.room ?: return
    if (room.movieId != movie.id) return
    val c = Cinema.colors
    val context = LocalContext.current
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap runs onCopy when given, otherwise it copies the room code.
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
            Text("${room.members.size}/${room.maxMembers}", Modifier.padding(horizontal = 8.dp), color = c.secondary.copy(alpha = 0.7f), fontSize = 12.sp)
            // The host hint is shown only to members who are not the host.
            if (!WatchParty.isHost) {
                Text(tr("ئۆي ئىگىسى قويۇشنى باشقۇرىدۇ، سىز ئاپتوماتىك ئەگىشىسىز"), color = c.secondary.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Empty slots follow the members and are clamped at zero, so 5 members in a room of 4 show
        // no slots rather than failing.
        LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys are member ids so rows keep their state when members join or leave; LazyRow
            // throws if two members share an id.
            items(room.members, key = { it.id }) { member ->
                val isHost = member.role == PartyRole.HOST
                // Viewers get a generic label instead of their nick; the avatar initial still
                // comes from the nick.
                val label = if (member.role == PartyRole.VIEWER) tr("مېھمان") else member.nick
                Column(Modifier.width(52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(if (isHost) c.accent.copy(alpha = 0.25f) else c.onSurface.copy(alpha = 0.08f))
                            .border(1.5.dp, if (isHost) c.accent else c.secondary.copy(alpha = 0.3f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // An empty nick shows "?" instead of an initial.
                        Text(member.nick.firstOrNull()?.uppercaseChar()?.toString() ?: "?", color = if (isHost) c.accent else c.onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = c.secondary.copy(alpha = 0.7f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // 空位
            items(kotlin.math.max(0, room.maxMembers - room.members.size)) {
                // Same 52dp width as a member column so empty slots line up with the avatars.
                Box(Modifier.width(52.dp), contentAlignment = Alignment.TopCenter) {
                    // The outline is stronger on dark backgrounds so it stays visible.
                    Box(Modifier.size(40.dp).border(1.dp, c.secondary.copy(alpha = if (dark) 0.4f else 0.25f), CircleShape))
                }
            }
        }
    }
}
