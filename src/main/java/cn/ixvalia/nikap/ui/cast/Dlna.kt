package cn.ixvalia.nikap.ui.cast

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * DLNA casting: SSDP discovery of media renderers, their device descriptions, and AVTransport
 * control of the connected one. The SSDP target is the system property [SSDP_SETTING]
 * ("host:port"), by default the SSDP multicast group.
 */
object Dlna {
    const val SSDP_SETTING = "nikap.dlna.ssdp"
    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

    class LocalInterface(val name: String, val address: InetAddress)
    data class Description(
        val name: String, val brand: String, val model: String, val modelNumber: String, val udn: String,
        val manufacturerUrl: String, val urlBase: String, val controlUrl: String, val service: String,
    )

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var searching by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var devices by mutableStateOf<List<DlnaDevice>>(emptyList())
    var connected by mutableStateOf<DlnaDevice?>(null)
    var remotePlaying by mutableStateOf(false)
    var remotePosition by mutableDoubleStateOf(0.0)
    var remoteDuration by mutableStateOf<Double?>(null)
    var castMovieId by mutableStateOf("")
    var castEpisodeId by mutableStateOf("")
    /** Bumped by every search and stop; a search whose ticket is stale leaves the state alone. */
    var generation = 0
    val seen = mutableSetOf<String>()
    var searchJob: Job? = null
    var descriptionFailures = 0
    private var target = InetSocketAddress("239.255.255.250", 1900)
    private var lock: WifiManager.MulticastLock? = null

    fun search(context: Context) {
        val app = context.applicationContext
        stopSearch()
        val ticket = generation
        seen.clear(); devices = emptyList(); descriptionFailures = 0; message = null; searching = true
        lock = runCatching {
            (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).createMulticastLock("nikap.dlna")
                .apply { setReferenceCounted(false); acquire() }
        }.getOrNull()
        searchJob = scope.launch {
            dlnaSearchPolicy(app)
            dlnaSearch(ticket, withContext(Dispatchers.IO) { localInterfaces() }, app)
        }
    }

    fun stopSearch() {
        generation++
        searchJob?.cancel(); searchJob = null
        searching = false
        releaseLock()
    }

    fun releaseLock() {
        runCatching { lock?.release() }
        lock = null
    }

    /** Reads the SSDP target setting for the next search. */
    fun loadPolicy(app: Context) {
        val setting = System.getProperty(SSDP_SETTING).orEmpty()
        val port = setting.substringAfterLast(':', "").toIntOrNull()
        target = if (port != null) InetSocketAddress(setting.substringBeforeLast(':'), port)
        else InetSocketAddress("239.255.255.250", 1900)
    }

    /** IPv4 addresses of the interfaces that are up: loopback ones when the SSDP target is loopback, else multicast ones. */
    fun localInterfaces(): List<LocalInterface> {
        val loopback = target.address.isLoopbackAddress
        return runCatching { NetworkInterface.getNetworkInterfaces().toList() }.getOrDefault(emptyList())
            .filter { runCatching { it.isUp && it.isLoopback == loopback && (loopback || it.supportsMulticast()) }.getOrDefault(false) }
            .flatMap { n -> n.inetAddresses.toList().filterIsInstance<Inet4Address>().map { LocalInterface(n.name, it) } }
            .sortedWith(DlnaLocalInterfaceOrder())
    }

    /** Sends an M-SEARCH for renderers from every socket, also for AVTransport services when [wide]; returns how many went out. */
    fun sendQueries(sockets: List<Pair<DatagramSocket, LocalInterface>>, wide: Boolean): Int {
        val host = "${target.address.hostAddress}:${target.port}"
        var sent = 0
        for ((socket) in sockets) for (st in if (wide) listOf(RENDERER, AV_TRANSPORT) else listOf(RENDERER)) {
            val text = "M-SEARCH * HTTP/1.1\r\nHOST: $host\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: $st\r\n" +
                "USER-AGENT: Android UPnP/1.1 Nikap/1.0\r\n\r\n"
            val bytes = text.toByteArray()
            if (runCatching { socket.send(DatagramPacket(bytes, bytes.size, target)) }.isSuccess) sent++
        }
        return sent
    }

    /** Every reply waiting on the sockets. */
    fun receive(sockets: List<Pair<DatagramSocket, LocalInterface>>): List<String> {
        val out = ArrayList<String>()
        val buffer = ByteArray(8192)
        for ((socket) in sockets) while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (_: IOException) { break }
            out += String(packet.data, 0, packet.length, Charsets.UTF_8)
        }
        return out
    }

    /** The LOCATION of an SSDP "200 OK" reply, if it is an http(s) URL. */
    fun location(reply: String): String? {
        val lines = reply.lines()
        if (!lines.first().trim().let { it.startsWith("HTTP/") && it.split(' ').getOrNull(1) == "200" }) return null
        return lines.firstOrNull { it.substringBefore(':').trim().equals("LOCATION", ignoreCase = true) }
            ?.substringAfter(':')?.trim()?.takeIf { it.toHttpUrlOrNull() != null }
    }

    /** Fetches the description at [source] and lists the renderer if it has an AVTransport service. */
    suspend fun describe(app: Context, source: String, ticket: Int) {
        try {
            val base = source.toHttpUrl()
            val (status, text) = Http.execute(Request.Builder().url(base).build())
            if (status !in 200..299) throw IOException("HTTP $status")
            val d = dlnaDescribeText(text)
            if (d.service.isEmpty()) throw IOException("no AVTransport")
            val control = (d.urlBase.toHttpUrlOrNull() ?: base).resolve(d.controlUrl) ?: throw IOException("bad controlURL")
            val device = DlnaDevice(d.udn.ifEmpty { source }, d.name.ifEmpty { control.host }, d.brand, d.model, control,
                d.service, d.udn, d.modelNumber, d.manufacturerUrl)
            if (generation == ticket && devices.none { it.id == device.id }) devices = devices + device
        } catch (e: CancellationException) { throw e } catch (_: Exception) {
            if (generation == ticket) descriptionFailures++
        }
    }

    /** The root device's identity and its (or an embedded device's) AVTransport service. */
    fun parseDescription(text: String): Description {
        val service = Regex("<(?:[\\w.-]+:)?service>(.*?)</(?:[\\w.-]+:)?service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(text).map { it.groupValues[1] }
            .firstOrNull { DlnaSoap.value("serviceType", it).contains(":service:AVTransport:") }.orEmpty()
        fun v(tag: String, xml: String = text) = DlnaSoap.value(tag, xml)
        return Description(v("friendlyName"), v("manufacturer"), v("modelName"), v("modelNumber"), v("UDN"),
            v("manufacturerURL"), v("URLBase"), v("controlURL", service), v("serviceType", service))
    }

    /**
     * Casts what [playback] plays to [device] from its current position. A preview is not cast. A TV
     * sends no X-Vod-Pass header, so the episode's play pass goes in the address as `vod_pass`.
     */
    fun cast(context: Context, device: DlnaDevice, playback: ShortPlayback) {
        if (playback.previewSeconds != null || playback.needsPurchase) {
            message = tr("سىناپ كۆرۈشتە تېلېۋىزوردا قويغىلى بولمايدۇ، سېتىۋېلىڭ ياكى ئەزالىق ئېچىڭ.")
            return
        }
        val url = playback.player.currentMediaItem?.localConfiguration?.uri
            ?.let { uri -> playback.playPass?.let { uri.buildUpon().appendQueryParameter("vod_pass", it).build() } ?: uri }?.toString()
        if (url == null) { message = tr("تېلېۋىزوردا قويۇش مەغلۇپ بولدى، قايتا سىناڭ."); return }
        busy = true; message = null
        scope.launch { castDlnaDevice(device, url, playback, context.applicationContext, playback.position) }
    }

    /** Play, Pause, Stop, or Seek to [seconds] on the connected renderer. */
    fun command(action: String, seconds: Double? = null) {
        val device = connected ?: return
        busy = true
        scope.launch { dlnaCommand(seconds, action, device) }
    }

    /** Stops casting; the local playback moves to where the renderer was in the same episode. */
    fun stop(playback: ShortPlayback) {
        if (connected == null) return
        if (castMovieId == playback.movieId && castEpisodeId == playback.episodeId && remotePosition > 0) playback.seekTo(remotePosition)
        command("Stop")
    }

    fun disconnect() {
        CastLog.end()
        connected = null; remotePlaying = false; remotePosition = 0.0; remoteDuration = null
        castMovieId = ""; castEpisodeId = ""
    }

    fun remoteEnded(device: DlnaDevice) { if (connected?.id == device.id) disconnect() }

    /** Reads the renderer's position and track duration. */
    suspend fun refreshPosition() {
        val device = connected ?: return
        try {
            val xml = DlnaSoap.send(device.control, device.service, "GetPositionInfo")
            if (connected?.id != device.id) return
            DlnaSoap.seconds(DlnaSoap.value("RelTime", xml))?.let { remotePosition = it }
            DlnaSoap.seconds(DlnaSoap.value("TrackDuration", xml))?.takeIf { it > 0 }?.let { remoteDuration = it }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }

    fun openWifiSettings(activity: Activity?) {
        runCatching { activity?.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
    }
}
