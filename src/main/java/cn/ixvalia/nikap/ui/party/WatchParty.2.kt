package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import cn.ixvalia.nikap.ui.tap

/**
 * Watch-party button shown over the player. Attaches the playback to the party while composed,
 * asks for login before opening the party dialog, and shows the member count while a party is active.
 */
@Composable
fun WatchPartyButton(playback: ShortPlayback, movie: Movie, modifier: Modifier = Modifier, tint: Color = Color.White) {
    // Attaching runs before the feature check below, so the playback stays attached even when the
    // button is hidden. A new playback key detaches the old one before attaching the new one.
    DisposableEffect(playback) {
        WatchParty.attach(playback)
        onDispose { WatchParty.detach(playback) }
    }
    // Returning here leaves the effect above registered. The open flag and the button are only
    // created when the flag is on.
    if (!AppConfig.show("watch_party")) return
    var open by remember { mutableStateOf(false) }
    val active = WatchParty.isActive(movie.id)

    Box(modifier.padding(horizontal = 6.dp).tap {
        // Signed-out users are sent to login, and the dialog is not opened.
        if (!Account.isLoggedIn()) Nav.openLogin() else open = true
    }, contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.Groups, tr("بىللە كۆرۈش"), Modifier.size(24.dp),
            tint = if (active) Color(0xFF4DA3FF) else tint)
        if (active) {
            // The badge is skipped when room is null, even if the party is active.
            WatchParty.room?.let { room ->
                Text(room.members.size.toString(), Modifier.align(Alignment.TopEnd).clip(CircleShape)
                    .background(Color(0xFFFF3B30)).padding(horizontal = 4.dp),
                    color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // Dismissing the dialog clears the flag, which removes it from composition.
    if (open) WatchPartyDialog(playback, movie) { open = false }
}
