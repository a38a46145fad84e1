package cn.ixvalia.nikap.ui.cast

import android.os.Looper
import androidx.media3.common.MediaItem
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DlnaRenderer

/** SSDP replies, device descriptions and the cast flow against the stand-in renderer (stubs.DlnaRenderer). */
@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    @Test
    fun readsSsdpRepliesAndDescriptions() {
        assertEquals("http://10.0.0.5:49152/desc.xml",
            Dlna.location("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLocation: http://10.0.0.5:49152/desc.xml\r\n\r\n"))
        assertNull(Dlna.location("NOTIFY * HTTP/1.1\r\nLOCATION: http://10.0.0.5/d.xml\r\n\r\n"))
        assertNull(Dlna.location("HTTP/1.1 200 OK\r\nLOCATION: not a url\r\n\r\n"))
        val d = Dlna.parseDescription("""<root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>http://10.0.0.5:8080/</URLBase>
            <device><friendlyName>Living &amp; Room</friendlyName><manufacturer>Acme</manufacturer><manufacturerURL>http://acme.example</manufacturerURL>
            <modelName>TV9</modelName><modelNumber>9</modelNumber><UDN>uuid:1</UDN><deviceList><device><serviceList>
            <service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/cm</controlURL></service>
            <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt/ctl</controlURL></service>
            </serviceList></device></deviceList></device></root>""")
        assertEquals(Dlna.Description("Living & Room", "Acme", "TV9", "9", "uuid:1", "http://acme.example",
            "http://10.0.0.5:8080/", "/avt/ctl", "urn:schemas-upnp-org:service:AVTransport:1"), d)
        assertEquals("", Dlna.parseDescription("<root><device><friendlyName>x</friendlyName></device></root>").service)
        assertEquals("1:02:05", DlnaSoap.clock(3725.4))
        assertEquals(3725.5, DlnaSoap.seconds("1:02:05.5")!!, 0.0)
        assertNull(DlnaSoap.seconds("NOT_IMPLEMENTED"))
    }

    @Test
    fun discoversCastsAndControlsTheRenderer() {
        System.setProperty(Dlna.SSDP_SETTING, "127.0.0.1:${DlnaRenderer.start()}")
        val app = RuntimeEnvironment.getApplication()
        Dlna.search(app)
        await { Dlna.devices.isNotEmpty() }
        Dlna.stopSearch()
        val device = Dlna.devices.single()
        assertEquals(listOf("Stand-in TV", "Nikap Stubs", "DlnaRenderer", "/AVTransport/control"),
            listOf(device.name, device.brand, device.model, device.control.encodedPath))

        val playback = ShortPlayback(app, "7", "70")
        playback.player.setMediaItem(MediaItem.fromUri("https://cc.host.example/media/e70.mp4?a=1&b=2"))
        Dlna.cast(app, device, playback)
        await { Dlna.connected != null && !Dlna.busy }
        assertEquals(listOf("https://cc.host.example/media/e70.mp4?a=1&b=2", "PLAYING"), listOf(DlnaRenderer.uri, DlnaRenderer.state))
        Dlna.command("Pause"); await { !Dlna.busy }
        assertEquals("PAUSED_PLAYBACK", DlnaRenderer.state)
        Dlna.command("Seek", 65.0); await { !Dlna.busy }
        runBlocking { Dlna.refreshPosition() }
        assertEquals(65.0, Dlna.remotePosition, 0.0)
        Dlna.command("Play"); await { !Dlna.busy }
        assertEquals("PLAYING", DlnaRenderer.state)
        Dlna.stop(playback); await { Dlna.connected == null }
        assertEquals("STOPPED", DlnaRenderer.state)
        assertEquals(65.0, playback.position, 1.0)
        playback.stop()
    }

    private fun await(done: () -> Boolean) {
        // Wall-clock time: Robolectric's System.currentTimeMillis only moves with the looper.
        val end = java.time.Instant.now().plusSeconds(15)
        while (!done()) {
            check(java.time.Instant.now() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }
}
