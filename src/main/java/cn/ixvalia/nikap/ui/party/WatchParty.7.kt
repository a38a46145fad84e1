package cn.ixvalia.nikap.ui.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WatchPartyOverlays(playback: ShortPlayback, movie: Movie) {
    val scope = rememberCoroutineScope()
    if (WatchPartyUi.menu) {
        IosActionSheet(tr("بىللە كۆرۈش"), tr("ئەڭ كۆپ 6 كىشى بىللە كۆرەلەيدۇ، ئۆي ئىگىسى قويۇشنى باشقۇرىدۇ"),
            listOf(
                tr("ئۆي قۇرۇپ دوستلارنى تەكلىپ قىلىش") to remember(scope, movie, playback) {{
                    // The sheet closes before the request starts, so it cannot be tapped again
                    // while the room is being created.
                    WatchPartyUi.menu = false
                    scope.launch {
                        // A null reply means no room was created; the room dialog opens only after
                        // joinRoom succeeds.
                        val j = ApiClient.wpCreate(movie.id, playback.sourceId, playback.epIndex)
                        if (j == null) Toast.show(tr("ئۆي قۇرالمىدى")) else joinRoom(j.code, j.role, movie) {
                            WatchPartyUi.room = true
                        }
                    }
                }},
                tr("ئۆي نومۇرى بىلەن كىرىش") to remember { {
                    WatchPartyUi.menu = false
                    WatchPartyUi.codePrompt = true
                }},
            )
        ) { WatchPartyUi.menu = false }
    }
    if (WatchPartyUi.codePrompt) {
        // This state lives only while the prompt is shown, so reopening the prompt starts with an
        // empty code.
        val code = remember { mutableStateOf("") }
        // The input keeps only letters and digits, at most 6, upper-cased; typing "ab-12 cd9"
        // gives "AB12CD".
        IosAlert(tr("ئۆي نومۇرى بىلەن كىرىش"), null, code.value to { v: String ->
            code.value = v.filter { it.isLetterOrDigit() }.take(6).uppercase()
        }, tr("كىرىش") to remember(scope, movie) { {
            // The code is read before the prompt closes, because closing it drops the remembered
            // state.
            val value = code.value
            if (value.length < 6) Toast.show(tr("6 خانە ئۆي نومۇرىنى كىرگۈزۈڭ"))
            else {
                WatchPartyUi.codePrompt = false
                scope.launch {
                    val j = ApiClient.wpJoin(value)
                    if (j == null) Toast.show(tr("بۇ بىللە كۆرۈش ئۆيى تېپىلمىدى")) else joinRoom(j.code, j.role, movie) {
                        WatchPartyUi.room = true
                    }
                }
            }
        } }) { WatchPartyUi.codePrompt = false }
    }
    if (WatchPartyUi.vipPrompt) {
        IosAlert(tr("بىللە كۆرۈش"), tr("ئەزالىق ئاچقاندىن كېيىن ئىشلىتەلەيسىز"),
            null,
            tr("ئەزالىق ئېچىش") to { WatchPartyUi.vipPrompt = false; Nav.openMembership() }) { WatchPartyUi.vipPrompt = false }
    }
    if (WatchPartyUi.room) {
        WatchPartyDialog(playback, movie) { WatchPartyUi.room = false }
    }
    // 短暂提示（不打断）
    val n = WatchParty.notice
    // Notices are hidden while the room dialog is open.
    if (n != null && !WatchPartyUi.room) {
        Box(Modifier.fillMaxSize().padding(bottom = 120.dp), contentAlignment = Alignment.BottomCenter) {
            Text(n, Modifier.clip(RoundedCornerShape(50)).background(Color(0xCC000000)).padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 12.sp)
        }
        // Keyed on the notice, so a new notice restarts the 3000 ms timer, and a newer notice is
        // never cleared by an older timer.
        LaunchedEffect(n) { delay(3000); if (WatchParty.notice == n) WatchParty.notice = null }
    }
}
