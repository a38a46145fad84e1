/*
 * Runs one DLNA discovery pass tied to a ticket. It opens a UDP socket on each usable local
 * interface, then runs a loop of up to 120 ticks of about 100 ms each. Search queries go out at
 * ticks 0, 20, 50 and 80, and a description job is launched for each newly seen location. Shared
 * state lives in Dlna, and Dlna.generation is checked against the ticket so a newer search takes
 * over. Sockets are closed whenever the loop ends. Only a pass that runs all 120 ticks waits for
 * its jobs, releases the lock and sets the result message.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context
import cn.ixvalia.nikap.core.tr
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends discovery queries at fixed ticks, collects the replies and describes each new device location. */
internal suspend fun CoroutineScope.dlnaSearch(
    ticket: Int,
    interfaces: List<Dlna.LocalInterface>,
    app: Context
) {
    val sockets = withContext(Dispatchers.IO) {
        interfaces.mapNotNull { network ->
            runCatching {
                DatagramSocket(null).apply {
                    // A 1 ms read timeout means a blocking read returns almost at once, so polling
                    // does not stall the tick loop.
                    reuseAddress = true; soTimeout = 1; sendBufferSize = 512 * 1024
                    // Port 0 lets the system pick a free port on that interface's address.
                    bind(InetSocketAddress(network.address, 0))
                }.to(network)
            }.getOrNull()
        }
    }
    if (sockets.isEmpty()) {
        if (Dlna.generation == ticket) { Dlna.searching = false; Dlna.releaseLock(); Dlna.message = tr("يەرلىك تورغا ئۇلىنالمىدى، سىمسىز تورنى تەكشۈرۈڭ.") }
        return
    }
    val describing = ArrayList<Job>(); var msearchTotal = 0; var tick = 0
    try {
        while (tick < 120 && Dlna.generation == ticket) {
            if (tick in setOf(0, 20, 50, 80)) msearchTotal += withContext(Dispatchers.IO) { dlnaSearchQueries(sockets, tick) }
            for (location in withContext(Dispatchers.IO) { Dlna.receive(sockets) }) {
                val url = Dlna.location(location) ?: continue
                // At most 32 URLs are kept, and add returns false for a duplicate, so each
                // location is described only once while it stays in seen.
                if (Dlna.seen.size < 32 && Dlna.seen.add(url)) describing += launch { dlnaSearchDescribe(app, url, ticket) }
            }
            delay(100L)
        ; tick++ }
    } finally { withContext(Dispatchers.IO + NonCancellable) { dlnaSearchClose(sockets) } }
    // The loop ended early because a newer search took over.
    if (tick < 120) return
    // Waiting here lets devices and descriptionFailures settle before the message is chosen.
    describing.forEach { it.join() }
    if (Dlna.generation != ticket) return
    Dlna.releaseLock(); Dlna.searching = false; Dlna.searchJob = null
    // A message is set only when no device was found, and it depends on the first matching cause.
    Dlna.message = if (Dlna.devices.isEmpty()) when {
        msearchTotal == 0 -> tr("ئۈسكۈنە ئىزدەش تەلىپىنى ئەۋەتەلمىدى، سىمسىز تورنى تەكشۈرۈڭ.")
        Dlna.descriptionFailures > 0 -> tr("ئۈسكۈنە ئۇچۇرىنى ئوقۇيالمىدى. تېلېۋىزوردىكى سىن قويۇش ئىقتىدارىنى ئېچىپ قايتا سىناڭ.")
        else -> tr("ئۈسكۈنە تېپىلمىدى. ئوخشاش سىمسىز تورنى ۋە تېلېۋىزوردىكى DLNA ئىقتىدارىنى تەكشۈرۈڭ.")
    } else null
}
