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

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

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
    private var hostJob: Job? = null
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
        pollJob?.cancel(); hostJob?.cancel(); pollJob = null; hostJob = null
        room = null; messages.clear(); lastMessageId = 0; reported = null; wantEpisode = null
    }
    private fun startLoops() {
        // Both loops end themselves once `room` becomes null. Restarting cancels the previous
        // pair, so only one pair runs at a time.
        pollJob?.cancel(); pollJob = scope.launch { while (isActive) { delay(1500); if (room == null) break; poll() } }
        hostJob?.cancel(); hostJob = scope.launch { while (isActive) { delay(500); if (room == null) break; if (isHost) watchHost() else follow() } }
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
        val room = room ?: return; val player = playback
        // Returns here either way; `wantEpisode` signals which episode should be loaded.
        if (player == null || player.movieId != room.movieId) {
            // Ask for the room's episode while this playback is not on the room's movie.
            if (room.episodeId.isNotEmpty()) wantEpisode = room.episodeId; return
        }
        if (room.episodeId.isNotEmpty() && player.episodeId != room.episodeId) {
            wantEpisode = room.episodeId; return
        }
        // 3 is the player's ready state
        if (player.loading || player.error != null || player.player.playbackState != 3) return
        if (abs(player.player.playbackParameters.speed - room.speed) > 0.01) player.setSpeed(room.speed.toFloat())
        // `resume` suspends, so it is launched; `pause` is called directly.
        if (room.playing) { if (!player.player.playWhenReady) scope.launch { player.resume() } }
        else if (player.player.playWhenReady) player.pause()
        val current = player.player.currentPosition / 1000.0; val target = expectedPosition
        val now = System.currentTimeMillis()
        // Example: at 30 s with a target of 33.5 s, the 3.5 s gap triggers a seek if the last one
        // was over 3 s ago; a 1.8 s gap is left alone.
        if (abs(current - target) > 2.0 && now - lastFollowSeek > 3000) {
            lastFollowSeek = now; player.seekTo(max(0.0, target))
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
