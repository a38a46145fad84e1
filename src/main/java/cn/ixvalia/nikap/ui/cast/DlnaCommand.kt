/*
 * Sends one named SOAP action to a DLNA device and, only on success, mirrors Pause, Seek and Play
 * into Dlna's shared state.
 */
package cn.ixvalia.nikap.ui.cast

import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException

@Suppress("CONTEXTUAL")
suspend fun dlnaCommand(seconds: Double?, action: String, device: DlnaDevice) {
    try {
        // Any non-null seconds yields a REL_TIME target; Play otherwise requests speed 1.
        val body = if (seconds != null) {
            "<Unit>REL_TIME</Unit><Target>${DlnaSoap.clock(seconds)}</Target>"
        } else if (action == "Play") "<Speed>1</Speed>" else ""
        DlnaSoap.send(device.control, device.service, action, body)
        if (action == "Pause") Dlna.remotePlaying = false
        if (action == "Seek") Dlna.remotePosition = seconds ?: Dlna.remotePosition
        if (action == "Play") Dlna.remotePlaying = true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failure.
        throw e
    } catch (_: Exception) {
        if (action != "Stop") Dlna.message = tr("تېلېۋىزور بۇ مەشغۇلاتنى تاماملىيالمىدى.")
    } finally {
        // Stop always disconnects and busy always clears, even on failure.
        if (action == "Stop") Dlna.disconnect()
        Dlna.busy = false
    }
}
