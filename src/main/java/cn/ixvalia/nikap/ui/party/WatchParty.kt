/*
 * Keeps one shared-viewing room session for the whole process. `create` or `join` loads a room
 * from the service, and two main-thread coroutines then keep it current. Every 1.5 s the poll loop
 * fetches room state and any messages newer than the last seen id. Every 0.5 s the sync loop
 * either reports the attached player's state, when this member is host, or steers that player
 * toward the room's projected position. Every response passes through `apply`, so `room`,
 * `messages`, `lastMessageId` and the clock offset form shared state that `reset` clears together.
 */
package cn.ixvalia.nikap.ui.party

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.Player
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.UyghurFont
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import cn.ixvalia.nikap.ui.tap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object WatchParty {
    data class Member(val id: String, val nickname: String, val avatar: String, val host: Boolean)
    data class Message(val id: Int, val memberId: String, val nickname: String, val content: String, val kind: String)
    /**
     * Server snapshot in which `position` (seconds) was valid at `stateTime` (server clock,
     * milliseconds); `expectedPosition` extrapolates from that pair.
     */
    data class Room(
        val code: String, val hostId: String, val movieId: String, val episodeId: String,
        val position: Double, val playing: Boolean, val speed: Double, val stateTime: Double,
        val revision: Int, val maxMembers: Int, val members: List<Member>
    )
    /**
     * State read from the attached player, with position in seconds.
     */
    private data class HostState(val episodeId: String, val position: Double, val playing: Boolean, val speed: Double)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null
    private var syncJob: Job? = null
    private var playback: ShortPlayback? = null
    /**
     * Server milliseconds minus local milliseconds from the latest response; adding it to local
     * time approximates server time.
     */
    private var clockOffset = 0.0
    /**
     * Highest message id seen so far, sent as `after` so only newer messages come back; zero marks
     * that no batch has arrived yet.
     */
    private var lastMessageId = 0
    /**
     * Local time of the last corrective seek by `follow`, used to keep such seeks at least 3 s
     * apart.
     */
    private var lastFollowSeek = 0L
    /**
     * Last state sent as host, with its local send time; `watchHost` compares against it to skip
     * redundant syncs.
     */
    private var reported: Reported? = null
    var room: Room? by mutableStateOf(null); private set
    val messages = mutableStateListOf<Message>()
    var notice by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set
    var wantEpisode by mutableStateOf<String?>(null)
    var danmaku by mutableStateOf<String?>(null)
    val isHost get() = room?.hostId == Account.memberId
    fun isActive(movieId: String) = room?.movieId == movieId

    fun attach(p: ShortPlayback) { playback = p }
    /**
     * Clears only when the same instance detaches, so a newer playback attached in the meantime
     * stays.
     */
    fun detach(p: ShortPlayback) { if (playback === p) playback = null }

    /**
     * A non-finite position is sent as 0 and a negative one is clamped, so -3.0 becomes 0.0.
     * `reportNow` then pushes the host's player state at once instead of waiting for the first 500
     * ms tick.
     */
    suspend fun create(movieId: String, episodeId: String, position: Double) {
        busy = true
        try {
            val data = Account.request("member/watch/rooms", mapOf(
                "movie_id" to movieId, "episode_id" to episodeId,
                "position" to if (position.isFinite()) max(0.0, position) else 0.0
            ))
            reset(); apply(data); startLoops(); reportNow()
        } finally { busy = false }
    }
    suspend fun join(code: String) {
        busy = true
        try {
            val normalized = code.trim().uppercase(Locale.ROOT)
            val data = Account.request("member/watch/rooms/$normalized/join", emptyMap())
            // Rejoining the same code keeps the message history and `lastMessageId`, so old
            // messages are not added twice; a different code clears everything first.
            if (room?.code != normalized) reset()
            apply(data); startLoops()
        } finally { busy = false }
    }
    suspend fun leave() {
        val code = room?.code ?: return
        // The local session ends before the request, so a failed leave call changes nothing
        // locally and its error is discarded.
        reset()
        runCatching { Account.request("member/watch/rooms/$code/leave", emptyMap()) }
    }
    suspend fun say(text: String) {
        val clean = text.trim(); val code = room?.code ?: return
        if (clean.isEmpty()) return
        // Content is cut to 120 characters, and an immediate poll shows the new message without
        // waiting for the loop. A request failure propagates to the caller.
        Account.request("member/watch/rooms/$code/messages", mapOf("content" to clean.take(120)))
        poll()
    }
    private fun reset() {
        pollJob?.cancel(); syncJob?.cancel(); pollJob = null; syncJob = null
        room = null; messages.clear(); lastMessageId = 0; reported = null; wantEpisode = null
    }
    private fun startLoops() {
        // Both loops end themselves once `room` becomes null. Restarting cancels the previous
        // pair, so only one pair runs at a time.
        pollJob?.cancel(); pollJob = scope.launch { while (isActive) { delay(1500); if (room == null) break; poll() } }
        syncJob?.cancel(); syncJob = scope.launch { while (isActive) { delay(500); if (room == null) break; if (isHost) watchHost() else follow() } }
    }
    private suspend fun poll() {
        val code = room?.code ?: return
        try {
            val data = Account.request("member/watch/rooms/$code/poll?after=$lastMessageId")
            // The response is applied only if the room did not change while the request was out,
            // so a late reply cannot revive a room that was left.
            if (room?.code == code) apply(data)
        } catch (e: CancellationException) { throw e } catch (e: ServiceFailure) {
            // Statuses 403, 404 and 410 end the session with a notice: a fixed translated text for
            // 410, the service message otherwise. Other failures are ignored and the next tick
            // retries, while cancellation is rethrown so a cancelled loop stops.
            if (e.status in setOf(403, 404, 410) && room?.code == code) {
                notice = if (e.status == 410) tr("بىللە كۆرۈش ئاخىرلاشتى") else e.message; reset()
            }
        } catch (_: Exception) {}
    }
    private fun apply(data: Any?) {
        // An empty or non-object response leaves all state untouched.
        val root = JsonValue.obj(data); if (root.isEmpty()) return
        val self = Account.memberId
        val members = JsonValue.list(root["members"]).map {
            Member(
                JsonValue.text(it["id"]), JsonValue.text(it["nickname"]),
                JsonValue.text(it["avatar"]), JsonValue.bool(it["host"])
            )
        }
        // Offset between the server clock and the local clock, used to project the room position.
        val serverNow = JsonValue.text(root["server_time"]).toDoubleOrNull() ?: nowMs()
        clockOffset = serverNow - nowMs()
        room = Room(
            JsonValue.text(root["code"]), JsonValue.text(root["host_id"]),
            JsonValue.text(root["movie_id"]), JsonValue.text(root["episode_id"]),
            JsonValue.text(root["position"]).toDoubleOrNull() ?: 0.0,
            JsonValue.bool(root["playing"]), JsonValue.text(root["speed"]).toDoubleOrNull() ?: 1.0,
            JsonValue.text(root["state_time"]).toDoubleOrNull() ?: serverNow,
            JsonValue.int(root["revision"]) ?: 0, JsonValue.int(root["max_members"]) ?: 6, members)
        // Only messages above `lastMessageId` are kept; a missing id reads as 0 and is dropped.
        val newMessages = JsonValue.list(root["messages"]).mapNotNull {
            val id = JsonValue.int(it["id"]) ?: 0
            if (id > lastMessageId) Message(
                id, JsonValue.text(it["member_id"]), JsonValue.text(it["nickname"]),
                JsonValue.text(it["content"]), JsonValue.text(it["kind"])
            ) else null
        }
        if (newMessages.isEmpty()) return
        // The first batch is treated as history: it is stored but never shown as danmaku.
        val first = lastMessageId == 0
        lastMessageId = newMessages.maxOf { it.id }; messages.addAll(newMessages)
        // Trims from the front, keeping only the newest 100 messages.
        while (messages.size > 100) messages.removeAt(0)
        // Only the last text message from another member in this batch is shown. With another
        // member's text at id 7 and one's own at id 8, id 7 is shown.
        if (!first) newMessages.lastOrNull { it.kind == "text" && it.memberId != self }
            ?.let { danmaku = "${it.nickname}: ${it.content}" }
    }
    private fun hostState(): HostState? {
        val room = room ?: return null
        val p = playback ?: return null
        // Null, meaning nothing is reported, whenever the player is on another movie or its
        // position is unusable.
        if (p.movieId != room.movieId) return null
        val seconds = p.player.currentPosition / 1000.0
        if (!seconds.isFinite() || seconds < 0) return null
        val playing = p.player.playWhenReady && p.error == null && !p.finished
        return HostState(p.episodeId, seconds, playing, p.player.playbackParameters.speed.toDouble())
    }
    private fun watchHost() {
        val state = hostState() ?: return
        val previous = reported
        if (previous != null) {
            // Example: the last report was 10 s, playing at speed 1, and 4 s have passed, so 14 s
            // is expected; 14.8 s is within 1.5 and is skipped. A new episode, a play toggle, a
            // speed change over 0.01 or more than 20 s since the report forces a new report.
            val elapsed = (nowMs() - previous.at) / 1000.0
            val expected = previous.position + if (previous.playing) previous.speed * elapsed else 0.0
            val stable = state.episodeId == previous.episodeId && state.playing == previous.playing &&
                abs(state.speed - previous.speed) <= 0.01 && abs(state.position - expected) <= 1.5
            if (stable && elapsed <= 20) return
        }
        reportNow()
    }
    private fun reportNow() {
        val room = room ?: return; val code = room.code; val state = hostState() ?: return
        // Recorded before the request, so the next tick does not resend while it is in flight. A
        // failed request is dropped silently.
        reported = Reported(state.episodeId, state.position, state.playing, state.speed, nowMs())
        scope.launch {
            val data = runCatching {
                Account.request("member/watch/rooms/$code/sync", mapOf(
                    "episode_id" to state.episodeId, "position" to state.position,
                    "playing" to state.playing, "speed" to state.speed, "after" to lastMessageId
                ))
            }.getOrNull() ?: return@launch
            if (this@WatchParty.room?.code == code) apply(data)
        }
    }
    private fun follow() {
        val room = room ?: return; val attached = playback
        // Returns here either way; `wantEpisode` signals which episode should be loaded.
        if (attached == null || attached.movieId != room.movieId) {
            // Ask for the room's episode while this playback is not on the room's movie.
            if (room.episodeId.isNotEmpty()) wantEpisode = room.episodeId; return
        }
        if (room.episodeId.isNotEmpty() && attached.episodeId != room.episodeId) {
            wantEpisode = room.episodeId; return
        }
        if (attached.loading || attached.error != null || attached.player.playbackState != Player.STATE_READY) return
        if (abs(attached.player.playbackParameters.speed - room.speed) > 0.01) attached.setSpeed(room.speed.toFloat())
        // `resume` suspends, so it is launched; `pause` is called directly.
        if (room.playing) { if (!attached.player.playWhenReady) scope.launch { attached.resume() } }
        else if (attached.player.playWhenReady) attached.pause()
        val current = attached.player.currentPosition / 1000.0; val target = expectedPosition
        val now = System.currentTimeMillis()
        // Example: at 30 s with a target of 33.5 s, the 3.5 s gap triggers a seek if the last one
        // was over 3 s ago; a 1.8 s gap is left alone.
        if (abs(current - target) > 2.0 && now - lastFollowSeek > 3000) {
            lastFollowSeek = now; attached.seekTo(max(0.0, target))
        }
    }
    private fun nowMs() = System.currentTimeMillis().toDouble()
    /**
     * A paused room stays at `position`. A playing one adds server time elapsed since `stateTime`
     * times speed: position 100, speed 1.5 and 5000 ms elapsed give 107.5. Negative elapsed time
     * counts as zero.
     */
    val expectedPosition get() = room?.let { r ->
        if (!r.playing) r.position else r.position +
            max(0.0, nowMs() + clockOffset - r.stateTime) / 1000.0 * r.speed
    } ?: 0.0
    private data class Reported(val episodeId: String, val position: Double, val playing: Boolean, val speed: Double, val at: Double)

    fun copyCode(context: Context) {
        val code = room?.code ?: return
        /**
         * The notice is set only if the copy succeeds; any failure is swallowed.
         */
        runCatching {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("room", code))
            notice = tr("ئۆي نومۇرى كۆچۈرۈلدى")
        }
    }
}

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
                LaunchedEffect(it) { clearNoticeAfterDelay(it) }
            }
        }
    }
}

@Composable
private fun EntryPanel(playback: ShortPlayback, movie: Movie) {
    val c = Cinema.colors
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    var code by codeState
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
                // Leaving first, inside the same coroutine, means create runs only after leave
                // returns, so the user is never in two rooms. The otherRoom check reflects the
                // state at the last composition.
                scope.launch { leaveAndCreateRoom(otherRoom, movie, playback) }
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
                        scope.launch { joinRoomAndOpen(movie, codeState) }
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

@Composable
private fun RoomPanel(movie: Movie, onClose: () -> Unit) {
    val colors = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val draftState = remember { mutableStateOf("") }
    var draft by draftState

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
            Bubble(message)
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
                keyboardActions = KeyboardActions(onSend = { send(scope, draftState) }),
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
                .tap { send(scope, draftState) },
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

@Composable
fun WatchPartyOverlays(playback: ShortPlayback, movie: Movie) {
    val scope = rememberCoroutineScope()
    if (WatchPartyUi.menu) {
        IosActionSheet(tr("بىللە كۆرۈش"), tr("ئەڭ كۆپ 6 كىشى بىللە كۆرەلەيدۇ، ئۆي ئىگىسى قويۇشنى باشقۇرىدۇ"),
            listOf(
                tr("ئۆي قۇرۇپ دوستلارنى تەكلىپ قىلىش") to remember(scope, movie, playback) {{
                    startPartyFromMenu(WatchPartyUi, scope, movie, playback)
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
            joinPartyWithCode(WatchPartyUi, scope, code, movie)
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

// Setters for the delegated text-field states of the entry panel, room panel and overlays.

private fun setEntryPanelText(state: MutableState<String>, text: String) {
    // Writing value schedules recomposition of every composable that reads this state.
    state.value = text
}

private fun setRoomPanelText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setOverlaysText(state: MutableState<String>, text: String) {
    state.value = text
}
