package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
private fun EntryPanel(playback: ShortPlayback, movie: Movie) {
    val c = Cinema.colors
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // Room the user is already in for a different movie, if any.
    val otherRoom = WatchParty.room?.takeIf { it.movieId != movie.id }
    Column(Modifier.padding(horizontal = 18.dp), Arrangement.Top, Alignment.Start) {
        Text(tr("دوستلىرىڭىز بىلەن ئوخشاش ۋاقىتتا كۆرۈڭ، ئەڭ كۆپ 6 كىشى."), color = c.secondary.copy(alpha = .7f), fontSize = 13.sp)
        if (otherRoom != null) {
            Text(tr("سىز باشقا بىر ئۆيدە، يېڭى ئۆي ئاچسىڭىز ئۇنىڭدىن چىقىسىز."),
                color = Color(0xFFFF9500), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
            .background(if (Account.vipNow) c.accent else c.accent.copy(alpha = .55f))
            .tap {
                // Ignores taps while a create or join is running, so repeated taps cannot start a
                // second request.
                if (WatchParty.busy) return@tap
                // Users without membership are sent to the membership screen and no room is
                // created. The star icon and label below follow the same flag.
                if (!Account.vipNow) {
                    Nav.openMembership()
                    return@tap
                }
                scope.launch {
                    // Leaving first, inside the same coroutine, means create runs only after leave
                    // returns, so the user is never in two rooms. The otherRoom check reflects the
                    // state at the last composition.
                    if (otherRoom != null) WatchParty.leave()
                    WatchParty.create(movie, playback)
                }
            }.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            if (!Account.vipNow) {
                Icon(Icons.Filled.Star, null, tint = Color(0xFFFFD36B), modifier = Modifier.padding(end = 6.dp).size(16.dp))
            }
            Text(if (Account.vipNow) tr("ئۆي ئېچىش") else tr("ئەزا بولۇپ ئۆي ئېچىش"),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        Text(tr("ئۆي نومۇرى بىلەن كىرىش"), color = c.secondary.copy(alpha = .6f), fontSize = 12.sp)
        Row(Modifier.padding(top = 6.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(50))
                .background(c.ink.copy(alpha = .06f)).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart) {
                // The placeholder sits under the empty text field in the same Box and disappears
                // once any character is typed.
                if (code.isEmpty()) Text("ABC123", color = c.secondary.copy(alpha = .35f), fontSize = 16.sp, fontFamily = FontFamily.Monospace)
                BasicTextField(
                    value = code,
                    onValueChange = { v -> code = v.filter { ch -> ch.isLetterOrDigit() }.take(8).uppercase(Locale.ROOT) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.foreground, fontSize = 16.sp, fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Go),
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                )
            }
            Spacer(Modifier.width(8.dp))
            // Codes shorter than 4 characters cannot be submitted. The tap handler reads this
            // value from the last composition, not the live state.
            val canJoin = code.length >= 4 && !WatchParty.busy
            Box(Modifier.height(44.dp).clip(RoundedCornerShape(50))
                .background(c.accent.copy(alpha = if (canJoin) 1f else .35f))
                .tap {
                    if (canJoin) {
                        scope.launch { WatchParty.join(code, movie) }
                    }
                }.padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
                // The spinner shows whenever busy is set, including while a room is being created
                // from the button above.
                if (WatchParty.busy) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(tr("كىرىش"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
