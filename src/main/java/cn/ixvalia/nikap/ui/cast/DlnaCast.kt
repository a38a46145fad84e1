/*
 * Casts a short episode to a DLNA renderer. It gathers device detail, asks the server whether
 * casting is allowed, then sends SOAP transport commands and records the new remote session in the
 * shared Dlna state. Any failure sets Dlna.message instead, and Dlna.busy is cleared on every
 * exit.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun castDlnaDevice(device: DlnaDevice, url: String, playback: ShortPlayback, app: Context, startAt: Double) {
    try {
        // The detail lookup gets 1500 ms; on timeout the payload starts empty.
        val detail = withTimeoutOrNull(1500) { dlnaCastDetail(app, device) }
        val payload = HashMap(detail ?: emptyMap())
        payload["receiver_brand"] = device.brand.take(120)
        payload["receiver_model"] = device.model.take(120)
        payload["device_name"] = device.name.take(120)
        val check = runCatching { Account.request("member/cast/check", payload) }.getOrNull()
        val checkJson = JsonValue.obj(check)
        // A failed check request or a missing "allowed" field both count as allowed; only an
        // explicit false blocks casting.
        if (checkJson["allowed"] == null || JsonValue.bool(checkJson["allowed"])) {
            // Stops the previously connected device, ignoring its errors, unless it has the same
            // id.
            Dlna.connected?.takeIf { it.id != device.id }?.let { previous -> runCatching { DlnaSoap.send(previous.control, previous.service, "Stop") } }
            DlnaSoap.send(device.control, device.service, "SetAVTransportURI", "<CurrentURI>" + DlnaSoap.escape(url) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
            DlnaSoap.send(device.control, device.service, "Play", "<Speed>1</Speed>")
            Dlna.connected = device
            Dlna.castMovieId = playback.movieId
            Dlna.castEpisodeId = playback.episodeId
            // The position resets, and the duration comes from local playback until the device
            // reports its own.
            Dlna.remotePosition = 0.0
            Dlna.remoteDuration = playback.displayDuration
            Dlna.remotePlaying = true
            playback.pause()
            CastLog.start(app, playback.movieId, playback.episodeId, device)
            // Seeks only past 5 seconds, launched in Dlna.scope so this function returns without
            // waiting for it.
            if (startAt > 5) Dlna.scope.launch { dlnaCastSeek(device, startAt) }
        } else Dlna.message = JsonValue.text(checkJson["message"]).ifEmpty { tr("بۇ قويغۇچقا تېلېۋىزوردا قويۇش چەكلەنگەن.") }
    } catch (error: CancellationException) { throw error }
    catch (_: Exception) { Dlna.message = tr("تېلېۋىزوردا قويۇش مەغلۇپ بولدى، قايتا سىناڭ.") }
    finally { Dlna.busy = false }
}
