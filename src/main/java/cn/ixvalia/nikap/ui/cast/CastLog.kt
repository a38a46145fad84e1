/*
 * Tracks one DLNA cast session as a server-side event. start opens the event, posts "play/cast"
 * with the device details, stores a pending record and launches a watcher that polls the receiver.
 * end, or the watcher once playback stops or the receiver stops answering, calls finish, which
 * posts "play/cast/end" with the elapsed seconds. The fields event, startedAt, lastAlive and watch
 * are shared across these calls. The record in Prefs lets flushPending report the last known
 * duration after the process was killed.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.movie.MovieDebug
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object CastLog {
    private const val PENDING_KEY = "gazir.cast.pendingDLNA"

    /**
     * Coroutines here run on the main dispatcher, and the SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Aktif yayın etkinliği. */
    private var event: String? = null
    /**
     * Both are epoch milliseconds; the reported duration is lastAlive minus startedAt, so
     * lastAlive only moves on confirmed playback or on end.
     */
    private var startedAt: Long = 0
    private var lastAlive: Long = 0
    private var watch: Job? = null

    /** Yayın başlatıldı — etkinliği aç. [context], CastDetail ayrıntılarını toplamak içindir. */
    fun start(context: Context, movieId: String, episodeId: String, device: DlnaDevice) {
        // Any event still open is closed and reported first, so at most one event exists at a
        // time.
        end()
        if (!Account.isLoggedIn()) return
        val id = UUID.randomUUID().toString().uppercase()
        event = id
        startedAt = System.currentTimeMillis()
        lastAlive = startedAt
        // The record is saved before any network call, so a kill right after start still leaves
        // something for flushPending.
        savePending()
        watch = scope.launch { watch(device) }
        // Ayrıntılar en fazla 1,5 sn beklenir; gelmezse onlarsız gönderilir.
        scope.launch {
            val signals = withTimeoutOrNull(1_500) { CastDetail.collect(context, device) } ?: emptyMap()
            // The signals are copied first, so the fixed keys put next replace any same-named keys
            // from CastDetail.
            val data = HashMap<String, String>(signals)
            data.putAll(
                mapOf(
                    "event_id" to id,
                    "movie_id" to movieId,
                    "episode_id" to episodeId,
                    "platform" to "Android",
                    "protocol" to "DLNA",
                    "device_name" to device.name.take(120),
                    "receiver_brand" to device.brand.take(120),
                    "receiver_model" to device.model.take(120),
                )
            )
            try {
                Account.request("play/cast", data)
            } catch (_: Throwable) {
                // Gözlem; yayın asla etkilenmez
            }
        }
    }

    /** Yayın bitti. İdempotent. */
    fun end() {
        // A second call finds event null and does nothing. Stamping lastAlive here counts the time
        // up to the moment of ending.
        if (event != null) {
            lastAlive = System.currentTimeMillis()
            finish()
        }
    }

    /** Süreç öldürülmüşse kayıtlı kalan etkinliği kapatır. */
    fun flushPending() {
        MovieDebug.openFromProperty()
        // An open event in this process owns the stored record, so it is left for finish to clear.
        if (event != null) return
        val raw = Prefs.string(PENDING_KEY) ?: return
        // The record is removed before it is checked, so a record that fails any check is dropped
        // rather than read again.
        Prefs.remove(PENDING_KEY)
        if (!Account.isLoggedIn()) return
        val data = JsonValue.obj(JsonValue.parse(raw))
        val id = JsonValue.text(data["event"]).takeIf { it.isNotEmpty() } ?: return
        val start = JsonValue.text(data["start"]).toLongOrNull() ?: return
        val alive = JsonValue.text(data["alive"]).toLongOrNull() ?: return
        // For example, start 1000 and alive 61500 give 60 seconds. A negative span becomes 0, and
        // anything above one day is capped at 86400.
        val seconds = ((alive - start) / 1000).coerceIn(0, 86_400)
        scope.launch {
            try {
                Account.request("play/cast/end", mapOf("event_id" to id, "seconds" to seconds))
            } catch (_: Throwable) {
            }
        }
    }

    private fun finish() {
        watch?.cancel(); watch = null
        val id = event ?: return
        // event is cleared before the request, so later end calls are no-ops.
        event = null
        Prefs.remove(PENDING_KEY)
        if (!Account.isLoggedIn()) return
        // Süre en fazla bir gün sayılır.
        val seconds = ((lastAlive - startedAt) / 1000).coerceIn(0, 86_400)
        scope.launch {
            try {
                Account.request("play/cast/end", mapOf("event_id" to id, "seconds" to seconds))
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The numbers are stored as strings, which flushPending reads back with toLongOrNull.
     */
    private fun savePending() {
        val id = event ?: return
        Prefs.put(
            PENDING_KEY,
            JSONObject(mapOf("event" to id, "start" to "$startedAt", "alive" to "$lastAlive")).toString(),
        )
    }

    /**
     * Alıcının oynatma durumunu 15 sn'de bir yoklar; iki kez durmuş ya da dört kez
     * hatalı yanıtta yayını bitmiş sayar.
     */
    private suspend fun watch(device: DlnaDevice) {
        var errors = 0
        var stopped = 0
        while (scope.isActive) {
            // The delay comes first, so the first poll happens 15 s after start.
            delay(15_000)
            // The loop stops quietly if the event was closed between polls.
            if (event == null) return
            try {
                val response = DlnaSoap.send(device.control, device.service, "GetTransportInfo")
                errors = 0
                val transport = DlnaSoap.value("CurrentTransportState", response).uppercase()
                // An active state refreshes lastAlive and the stored record, so a killed process
                // loses at most about one poll interval.
                if (transport in setOf("PLAYING", "TRANSITIONING", "PAUSED_PLAYBACK")) {
                    stopped = 0
                    lastAlive = System.currentTimeMillis()
                    savePending()
                } else if (transport in setOf("STOPPED", "NO_MEDIA_PRESENT") && ++stopped >= 2) {
                    finish()
                    Dlna.remoteEnded(device)
                    return
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (++errors >= 4) { // ~1 dakikadır yanıtsız
                    finish()
                    Dlna.remoteEnded(device)
                    return
                }
            }
        }
    }
}
