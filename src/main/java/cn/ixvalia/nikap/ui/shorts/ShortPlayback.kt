/*
 * Drives playback of one short episode from a server authorization through an ExoPlayer, and
 * exposes Compose state for the UI. authorize requests playback rights and, once per instance, a
 * remote history position, then chooses a preview window or full playback. It checks the returned
 * HTTPS address, finds its MIME type and loads a clipped or full media item. A polling loop
 * started in init updates position, stops previews at their limit and calls save now and then,
 * which stores progress locally and reports it to the server. A generation counter, the stopped
 * flag and the captured session scope stop late results from an older request or another account
 * from touching the player.
 */
package cn.ixvalia.nikap.ui.shorts

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.PlayPass
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.movie.parseQualityBind
import cn.ixvalia.nikap.ui.movie.parseQualityTiers

import java.util.concurrent.CancellationException

import kotlin.math.min
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * قىسقا سىننىڭ قويۇلۇشىنى باشقۇرىدۇ: ئىجازەت ئېلىش، سىناپ كۆرۈش چېكى
 * ۋە كۆرۈش ئورنىنى ساقلاش.
 */
class ShortPlayback(
    context: Context,
    val movieId: String,
    val episodeId: String,
    startFromBeginning: Boolean = false,
) {
    /**
     * Main-thread scope that owns the polling loop, the authorization launches and the renewal
     * timer; stop cancels it.
     */
    private val scope = MainScope()
    /**
     * Account scope captured at construction. The entry points compare it with the current
     * Account.scope and return early once the account has changed.
     */
    private val sessionScope = Account.scope
    /**
     * The key includes the account scope, so another account never resumes from this position.
     */
    private val progressKey = "gazir.progress.$sessionScope.$movieId.$episodeId"

    var error by mutableStateOf<String?>(null)
        private set
    var needsLogin by mutableStateOf(false)
        private set
    var needsPurchase by mutableStateOf(false)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var finished by mutableStateOf(false)
        private set
    var firstFrame by mutableStateOf(false)
        private set
    var videoAspect by mutableFloatStateOf(0f)
        private set // 0 = ھازىرچە نامەلۇم
    var position by mutableDoubleStateOf(0.0)
        private set // ھەر 0.25 سېكۇنتتا يېڭىلىنىدۇ
    var fullDuration by mutableDoubleStateOf(0.0)
        private set

    /** سىناپ كۆرۈش چېكى (سېكۇنت)؛ null بولسا تولۇق قويۇلىدۇ */
    var previewSeconds by mutableStateOf<Double?>(null)
        private set
    var qualityTiers by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    var qualityBind by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set
    private var lastPosition = 0.0
    private var previewStart = 0.0
    private var prepared = false // پەقەت تەييارلانغاندىن كېيىنلا ئورۇن ساقلىنىدۇ
    /**
     * Starts true when the caller asked to start from the beginning, which skips the one-time
     * remote history lookup in authorize.
     */
    private var checkedRemoteProgress = startFromBeginning
    /**
     * Counts automatic re-authorizations made by recover; only one is allowed until authorize runs
     * with manual set.
     */
    private var automaticRetries = 0
    private var syncJob: Job? = null
    /**
     * Whether playback should start after the next prepare; authorize applies it through
     * playWhenReady.
     */
    private var wantsPlay = true
    /**
     * Derived from the authorize response and sent as request headers by the media data source and
     * by the MIME probe.
     */
    internal var playPass: String? = null
    /**
     * Account.revision at the last successful authorization; resume and sessionChanged
     * re-authorize when it differs.
     */
    private var authorizedRevision = -1
    /**
     * Epoch milliseconds after which the address counts as expired; Long.MAX_VALUE for addresses
     * that are not renewable.
     */
    private var expiresAt = Long.MAX_VALUE
    internal var renewal: Job? = null
    /**
     * Bumped by each authorize call and by stop; a running authorize compares its own copy before
     * it changes any state.
     */
    private var generation = 0 // كونا تەلەپلەرنىڭ نەتىجىسىنى تاشلاش ئۈچۈن
    /**
     * Set when full playback starts from a saved nonzero position, so the first READY state can
     * check whether that position sits at the very end.
     */
    private var needsInitialSeekCheck = false
    /**
     * Once stop sets this, listener callbacks, the polling loop and the public commands do
     * nothing.
     */
    internal var stopped = false
    val player: ExoPlayer

    /**
     * Shared with the media source factory; authorize replaces its default request headers with
     * the current pass, so later segment requests carry it.
     */
    private val http: DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent("Gazir-Android/1.0.0")
            .setAllowCrossProtocolRedirects(true)

    init {
        if (!startFromBeginning) {
            Prefs.string(progressKey)?.toDoubleOrNull()?.let { lastPosition = it }
        }
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setForceLowestBitrate(true).build()

        player.addListener(
            object : Player.Listener {
                override fun onIsPlayingChanged(value: Boolean) {
                    isPlaying = value
                }
                override fun onRenderedFirstFrame() {
                    firstFrame = true
                }
                override fun onVideoSizeChanged(size: VideoSize) {
                    if (size.width > 0 && size.height > 0) {
                        videoAspect = size.width.toFloat() / size.height
                    }
                }
                override fun onPlaybackStateChanged(state: Int) {
                    if (stopped) return
                    when (state) {
                        Player.STATE_READY -> {
                            prepared = true
                            if (needsInitialSeekCheck) {
                                needsInitialSeekCheck = false
                                val duration = player.duration
                                // Example: a duration of 600000 ms and a saved position of 598 s
                                // give 598000 ≥ 597000, so playback restarts from 0 instead of
                                // ending at once.
                                if (previewSeconds == null && duration != C.TIME_UNSET && duration > 0 &&
                                    lastPosition * 1000 >= duration - 3000
                                ) {
                                    // ساقلانغان ئورۇن ئاخىرىغا يېقىن بولسا، باشتىن قويىمىز
                                    player.seekTo(0)
                                }
                            }
                        }
                        Player.STATE_ENDED -> {
                            // The clipped preview item can end before the polling loop sees the
                            // limit, so ending here also shows the purchase prompt.
                            if (previewSeconds != null) { finishPreview() } else {
                                save()
                                wantsPlay = false
                                renewal?.cancel()
                                // save runs first and reports the position; removing the key
                                // afterwards makes the next open start from zero rather than at
                                // the end.
                                Prefs.remove(progressKey)
                                if (error == null) finished = true
                            }
                        }
                    }
                }
                // recover re-authorizes once before it shows an error.
                override fun onPlayerError(error: PlaybackException) {
                    recover(error)
                }
            },
        )

        // ئورۇننى يېڭىلايدۇ ۋە سىناپ كۆرۈش چېكىنى تەكشۈرىدۇ
        scope.launch {
            // Counts 250 ms ticks, so 60 ticks give the 15-second save interval.
            var ticks = 0
            while (isActive) {
                delay(250)
                if (stopped) break
                position = (player.currentPosition.coerceAtLeast(0).toDouble()) / 1000.0
                val duration = player.duration
                // An unknown or nonpositive duration is published as 0.0, which displayDuration
                // treats as unknown.
                fullDuration = if (duration == C.TIME_UNSET || duration <= 0) 0.0 else duration / 1000.0
                val preview = previewSeconds
                // The 0.4 s margin stops slightly early: with a 180 s limit the preview ends once
                // position reaches 179.6. The prepared check keeps a stale position from firing
                // before the new item is ready.
                if (preview != null && prepared && position >= preview - 0.4) {
                    finishPreview()
                }
                // ھەر 15 سېكۇنتتا بىر قېتىم ساقلايمىز
                ticks++
                if (ticks % 60 == 0) save()
            }
        }
    }

    /** سىناپ كۆرۈشتە چەكلەنگەن ئۇزۇنلۇق */
    val displayDuration: Double
        get() = previewSeconds?.let { if (fullDuration > 0) min(fullDuration, it) else it } ?: fullDuration

    /**
     * Wrapper for callers outside a coroutine; it runs on the main scope, which stop cancels.
     */
    fun authorizeAsync(manual: Boolean = false) {
        scope.launch { authorize(manual) }
    }

    /**
     * Only one authorization runs at a time: a call made while loading, after stop or under
     * another account returns without effect.
     */
    suspend fun authorize(manual: Boolean = false) {
        if (loading || stopped || sessionScope != Account.scope) return
        // A manual retry resets the automatic retry budget and asks for playback again.
        if (manual) { automaticRetries = 0; wantsPlay = true }
        // Progress is saved before prepared is cleared, because save does nothing once prepared is
        // false.
        save()
        player.pause()
        finished = false
        loading = true
        error = null
        needsLogin = false
        needsPurchase = false
        prepared = false
        renewal?.cancel()
        val gen = ++generation
        try {
            // The history lookup runs alongside the authorize request and happens at most once per
            // instance; any failure gives null.
            val cloudProgress = if (!checkedRemoteProgress && Account.isLoggedIn()) {
                checkedRemoteProgress = true
                scope.async {
                    runCatching {
                        val history = JsonValue.list(Account.request("member/history"))
                        history.firstOrNull {
                            JsonValue.text(it["episode_id"]) == episodeId && JsonValue.text(it["movie_id"]) == movieId
                        }?.let { JsonValue.text(it["seconds"]).toDoubleOrNull() }
                            ?.takeIf { seconds -> seconds.isFinite() && seconds >= 0 }
                    }.getOrNull()
                }
            } else null
            val body = JsonValue.obj(
                Account.request(
                    "play/movies/$movieId/episodes/$episodeId/authorize",
                    emptyMap(),
                ),
            )
            // بۇلۇتتىكى ئىلگىرىلەشنى ئەڭ كۆپ 700 مىللىسېكۇنت كۈتىمىز
            cloudProgress?.let {
                // The remote position replaces lastPosition only when nothing is stored locally; a
                // timeout keeps the local or zero position.
                withTimeoutOrNull(700) { it.await() }?.let { remoteSeconds ->
                    if (Prefs.string(progressKey) == null) lastPosition = remoteSeconds
                }
            }
            // An empty response fails with status 0, so neither the login flag nor the purchase
            // flag is raised.
            if (body.isEmpty()) throw ServiceFailure(0,
                tr("قويۇش ئىجازىتىنىڭ ئۇچۇرى خاتا [01]"))
            // Drops the response if playback stopped, a newer authorize began or the account
            // changed during the request.
            if (stopped || generation != gen || sessionScope != Account.scope) return
            qualityTiers = parseQualityTiers(body["quality_tiers"])
            qualityBind = parseQualityBind(body["quality_bind"])
            val isPreview = JsonValue.bool(body["is_preview"])
            val needsPurchasePlan = JsonValue.bool(body["requires_purchase"])
            // When can_play_full is absent it is inferred: full playback unless the item is a
            // preview or needs purchase.
            val canPlayFull = if (body["can_play_full"] == null) {
                !isPreview && !needsPurchasePlan
            } else JsonValue.bool(body["can_play_full"])
            if (!canPlayFull) {
                // The first positive finite value among the three keys wins; if there is none the
                // preview lasts 180 s.
                val previewLength = listOf(
                    "free_preview_seconds", "preview_duration_seconds", "configured_preview_seconds",
                ).firstNotNullOfOrNull { JsonValue.text(body[it]).toDoubleOrNull()?.takeIf { value -> value.isFinite() && value > 0 } } ?: 180.0
                val start = JsonValue.text(body["preview_start_seconds"]).toDoubleOrNull() ?: -1.0
                val end = JsonValue.text(body["preview_end_seconds"]).toDoubleOrNull() ?: -1.0
                // An explicit window is used only when start ≥ 0 and end > start; for example 30
                // and 90 plays seconds 30 to 90. previewSeconds holds the end position, not a
                // length.
                if (start >= 0 && end > start && end.isFinite()) {
                    previewStart = start
                    previewSeconds = end
                } else { previewStart = 0.0; previewSeconds = previewLength }
                // A preview always starts at its window start and ignores any saved position.
                lastPosition = previewStart
            } else { previewSeconds = null; previewStart = 0.0 }
            val target = listOf("play_url", "url").firstNotNullOfOrNull {
                JsonValue.text(body[it]).trim().takeIf(String::isNotEmpty)
            } ?: throw ServiceFailure(0, tr("سىن ئادرېسى قايتۇرۇلمىدى [02]"))
            val address = JsonValue.url(target)
            val playUrl = address?.toHttpUrlOrNull()
            // Only HTTPS addresses without embedded credentials are loaded; any other address
            // fails with status 0.
            if (address == null || playUrl == null || playUrl.scheme != "https" ||
                playUrl.username.isNotEmpty() || playUrl.password.isNotEmpty()
            ) {
                throw ServiceFailure(0, tr("سىن ئادرېسى ئىناۋەتسىز ياكى بىخەتەر ئەمەس [03]"))
            }
            authorizedRevision = Account.revision
            val delivery = JsonValue.text(body["delivery"])
            // Only addresses that are not marked direct and that sit on the fixed host under the
            // fixed path prefix get an expiry and a renewal timer.
            val renewable = delivery != "direct" &&
                playUrl.host == "media.example" &&
                playUrl.encodedPath.startsWith("/media/playback/")
            // expires_at is read as epoch seconds and turned into milliseconds; if it is missing,
            // playback assumes it lasts 600000 ms from now.
            expiresAt = if (!renewable) Long.MAX_VALUE
            else JsonValue.text(body["expires_at"]).toDoubleOrNull()?.let { (it * 1000).toLong() }
                ?: System.currentTimeMillis() + 600_000
            playPass = PlayPass.of(body)
            // The headers are set before prepare, so the data source sends the pass with the first
            // media request.
            http.setDefaultRequestProperties(PlayPass.headers(playPass))
            // This may wait on a network probe, so the generation check is repeated afterwards.
            val mime = resolveMime(address)
            if (stopped || generation != gen || sessionScope != Account.scope) return

            val item = MediaItem.Builder().setUri(address).apply {
                if (mime != null) setMimeType(mime)
                // سىناپ كۆرۈش چېكىدە كېسىمىز
                previewSeconds?.let {
                    setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setEndPositionMs((it * 1000).toLong())
                            .build(),
                    )
                }
            }.build()
            // In full playback a saved position of one second or less starts from zero.
            val startAt = if (previewSeconds != null) previewStart else (if (lastPosition > 1.0) lastPosition else 0.0)
            val startMs = (startAt * 1000).toLong()
            needsInitialSeekCheck = previewSeconds == null && startMs > 0
            firstFrame = false
            player.setMediaItem(item, startMs)
            player.prepare()
            player.playWhenReady = wantsPlay

            if (renewable) {
                // Renews 30 s before expiry, kept between 5 s and 86400 s; an expiry 600 s away
                // waits 570 s, one 20 s away gives −10, which is raised to 5.
                val delaySeconds = ((expiresAt - System.currentTimeMillis()) / 1000 - 30)
                    .coerceIn(5, 86_400)
                renewal = scope.launch {
                    delay(delaySeconds * 1000)
                    if (stopped) return@launch
                    // ئادرېس ۋاقتى ئۆتۈشتىن بۇرۇن قايتا ئىجازەت ئالىمىز
                    wantsPlay = wantsPlay || player.isPlaying
                    renewal = null
                    authorize()
                }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            // A failure from a stale or stopped request is discarded, so it cannot clear a newer
            // item.
            if (!stopped && generation == gen && sessionScope == Account.scope) {
                player.pause()
                player.clearMediaItems()
                prepared = false
                // Status 401 raises needsLogin and 402 raises needsPurchase; any other failure
                // only sets the message.
                needsLogin = (error as? ServiceFailure)?.status == 401
                needsPurchase = (error as? ServiceFailure)?.status == 402
                this.error = error.message?.takeIf(String::isNotBlank)
                    ?: tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.")
            }
        } finally {
            // A stale call leaves loading to the newer call that now owns it.
            if (generation == gen) loading = false
        }
    }

    /**
     * Guesses the container from the path extension, then from the Content-Type of a ranged
     * request, then from the first bytes; null lets the player decide.
     */
    private suspend fun resolveMime(url: String): String? {
        // The query string is dropped, so a signed address such as a.m3u8?sig=x still matches by
        // extension.
        val path = url.substringBefore('?').lowercase()
        if (path.endsWith(".m3u8")) return MimeTypes.APPLICATION_M3U8
        if (path.endsWith(".mp4") || path.endsWith(".m4v")) return MimeTypes.VIDEO_MP4

        // ئالدىنقى 512 بايتنى ئېلىپ تۈرىنى بىلىمىز
        return withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Gazir-Android/1.0.0")
                    .header("Range", "bytes=0-511")
                    .apply { playPass?.let { header("X-Vod-Pass", it) } }
                    .build()
                Http.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val type = response.header("Content-Type")?.lowercase() ?: ""
                    if (type.contains("mpegurl")) return@use MimeTypes.APPLICATION_M3U8
                    if (type.contains("mp4") || type.contains("m4v")) {
                        return@use MimeTypes.VIDEO_MP4
                    }
                    // Only what is buffered after requesting 512 bytes is read; a short body gives
                    // a shorter prefix and no body gives an empty array.
                    val prefix = response.body?.source()?.let { source ->
                        source.request(512)
                        source.buffer.snapshot().toByteArray().take(512).toByteArray()
                    } ?: ByteArray(0)
                    val text = prefix.toString(Charsets.UTF_8).trimStart('\uFEFF', ' ', '\n', '\r', '\t')
                    when {
                        text.startsWith("#EXTM3U") -> MimeTypes.APPLICATION_M3U8
                        // MP4 files carry the ftyp box type at bytes 4 to 7, so at least 8 bytes
                        // are needed.
                        prefix.size >= 8 && String(prefix, 4, 4, Charsets.US_ASCII) ==
                            "ftyp" -> MimeTypes.VIDEO_MP4
                        else -> null
                    }
                }
            }.getOrNull()
        }
    }

    /**
     * needsPurchase also serves as the guard, so the polling loop and the ENDED callback trigger
     * this only once.
     */
    private fun finishPreview() {
        if (needsPurchase) return
        player.pause()
        wantsPlay = false
        needsPurchase = true
        error = tr("سىناپ كۆرۈش ۋاقتى توشتى. داۋاملىق كۆرۈش ئۈچۈن سېتىۋېلىڭ ياكى ئەزالىق ئېچىڭ.")
        renewal?.cancel()
    }

    /**
     * Skipped while an authorization is running, because that call replaces the item anyway.
     */
    private fun recover(error: PlaybackException) {
        if (stopped || loading) return
        // بىر قېتىم ئاپتوماتىك قايتا ئىجازەت ئالىمىز
        if (automaticRetries < 1) {
            automaticRetries += 1
            wantsPlay = true
            scope.launch { authorize() }
            return
        }
        // After the single retry, the player error code is shown and playback stays paused until a
        // manual authorize.
        this.error = tr("سىننى يۈكلەش مەغلۇپ بولدى. قايتا سىناڭ. [{0} / {1}{2}]",
            error.errorCode, 0, "")
        player.pause()
    }

    fun save() {
        if (!prepared) return
        val position = player.currentPosition / 1000.0
        // Preview positions are not stored locally, so a preview never overwrites the real resume
        // point.
        if (previewSeconds == null && position >= 0) { lastPosition = position; Prefs.put(progressKey, "$position") }
        if (Account.isLoggedIn() && sessionScope == Account.scope) {
            // A report still running causes this one to be skipped, not queued.
            if (syncJob?.isActive == true) return
            // Full playback reports the stored position and previews report the current one,
            // clamped to 0..864000 and truncated; for example 125.8 becomes 125.
            val progressSeconds = (if (previewSeconds == null) lastPosition else position)
                .coerceIn(0.0, 864_000.0).toInt()
            // Runs on the shared companion scope, so a report that stop starts survives
            // scope.cancel.
            syncJob = reportScope.launch {
                runCatching { Account.request("play/progress", mapOf("movie_id" to movieId, "episode_id" to episodeId, "seconds" to progressSeconds)) }
            }
        }
    }

    /**
     * save runs first, while prepared is still true and the player still holds its position.
     */
    fun pause() { save(); wantsPlay = false; player.pause() }

    /**
     * Plays directly only when no purchase is pending, the address has not expired, the revision
     * is unchanged and an item is loaded or loading; otherwise it re-authorizes.
     */
    suspend fun resume() {
        if (stopped || sessionScope != Account.scope) return
        wantsPlay = true
        if (!needsPurchase && System.currentTimeMillis() < expiresAt &&
            authorizedRevision == Account.revision &&
            (prepared || loading)
        ) {
            player.play()
        } else authorize()
    }

    fun setSpeed(rate: Float) { if (!stopped) player.setPlaybackSpeed(rate) }

    fun seekTo(target: Double) {
        if (stopped) return
        // Previews clamp a seek to half a second before the limit: with 180 s, a seek to 200 lands
        // at 179.5.
        val clampedTarget = previewSeconds?.let { min(target, it - 0.5) } ?: target
        player.seekTo((clampedTarget.coerceAtLeast(0.0) * 1000).toLong())
        position = clampedTarget
    }

    /**
     * A different account stops this instance for good; a changed revision within the same account
     * only re-authorizes.
     */
    suspend fun sessionChanged() {
        if (Account.scope != sessionScope) {
            stop()
            error = tr("ھېسابات ئۆزگەردى، قايتا ئېچىڭ.")
            return
        }
        if (authorizedRevision != Account.revision) authorize()
    }

    /**
     * Repeated calls do nothing; pause saves progress before the player is released.
     */
    fun stop() {
        if (stopped) return
        pause()
        stopped = true
        // Invalidates any authorize still running, so it returns without touching the released
        // player.
        generation++
        renewal?.cancel()
        scope.cancel()
        player.release()
    }

    /**
     * True while authorize runs; it blocks overlapping authorizations and makes recover wait.
     */
    var loading by mutableStateOf(false)
        private set
    companion object {
        /**
         * Outlives each playback instance; SupervisorJob keeps one failed report from cancelling
         * the others.
         */
        private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
