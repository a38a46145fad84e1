package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

// Draws the party panel in a dialog: a title row with a close icon, the room panel
// when a party is active for the movie (otherwise the entry panel), and an optional notice.
@Composable
fun WatchPartyDialog(playback: ShortPlayback, movie: Movie, onClose: () -> Unit) {
    val colors = Cinema.colors
    // Turning off the platform default width lets the dialog span the screen, so the 20.dp
    // horizontal padding below is what sets the side margins.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here: the first padding sits outside the clipped panel as a
        // margin, while the vertical padding after the background falls inside it.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(colors.panel)
                .padding(vertical = 14.dp)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 0.dp, end = 10.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight takes all spare width, pushing the close icon to the end edge.
                Text(
                    tr("بىللە كۆرۈش"),
                    color = colors.foreground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    Icons.Filled.Close, null, tint = colors.foreground,
                    modifier = Modifier.padding(8.dp).size(22.dp).tap(onClose)
                )
            }
            // The check uses this movie's id, so a party active for another movie still shows the
            // entry panel.
            if (WatchParty.isActive(movie.id)) {
                RoomPanel(movie, onClose)
            } else {
                EntryPanel(playback, movie)
            }
            WatchParty.notice?.let {
                Text(
                    it,
                    color = colors.secondary.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
                )
                // Keyed on the notice text, so the effect restarts only when the text changes; the
                // same text shown again keeps the running effect.
                LaunchedEffect(it) { watchNotice(it) }
            }
        }
    }
}
