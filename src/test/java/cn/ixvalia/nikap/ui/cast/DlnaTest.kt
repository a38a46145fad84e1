/*
 * Checks the DLNA helpers against fixed strings under Robolectric: Dlna reads SSDP replies and
 * device-description XML, and DlnaSoap converts between seconds and UPnP clock strings.
 */
package cn.ixvalia.nikap.ui.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SSDP replies, device descriptions and UPnP times (the cast flow itself: CastTest, from the app). */
@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    @Test
    fun readsSsdpRepliesAndDescriptions() {
        assertEquals("http://10.0.0.5:49152/desc.xml",
            Dlna.location("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLocation: http://10.0.0.5:49152/desc.xml\r\n\r\n"))
        // Only a 200 reply with a well-formed URL counts: a NOTIFY announcement or a Location that
        // is not a URL gives null.
        assertNull(Dlna.location("NOTIFY * HTTP/1.1\r\nLOCATION: http://10.0.0.5/d.xml\r\n\r\n"))
        assertNull(Dlna.location("HTTP/1.1 200 OK\r\nLOCATION: not a url\r\n\r\n"))
        val d = Dlna.parseDescription("""<root xmlns="urn:schemas-upnp-org:device-1-0"><URLBase>http://10.0.0.5:8080/</URLBase>
            <device><friendlyName>Living &amp; Room</friendlyName><manufacturer>Acme</manufacturer><manufacturerURL>http://acme.example</manufacturerURL>
            <modelName>TV9</modelName><modelNumber>9</modelNumber><UDN>uuid:1</UDN><deviceList><device><serviceList>
            <service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/cm</controlURL></service>
            <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>/avt/ctl</controlURL></service>
            </serviceList></device></deviceList></device></root>""")
        // The AVTransport service is taken from the nested device, skipping ConnectionManager, and
        // &amp; is decoded.
        assertEquals(Dlna.Description("Living & Room", "Acme", "TV9", "9", "uuid:1", "http://acme.example",
            "http://10.0.0.5:8080/", "/avt/ctl", "urn:schemas-upnp-org:service:AVTransport:1"), d)
        // With no serviceList, service is empty rather than null.
        assertEquals("", Dlna.parseDescription("<root><device><friendlyName>x</friendlyName></device></root>").service)
        // 3725.4 s is 1 h 2 min 5.4 s: the fraction is dropped and hours are not padded.
        assertEquals("1:02:05", DlnaSoap.clock(3725.4))
        // The fraction is kept: 3600 + 120 + 5.5 = 3725.5.
        assertEquals(3725.5, DlnaSoap.seconds("1:02:05.5")!!, 0.0)
        assertNull(DlnaSoap.seconds("NOT_IMPLEMENTED"))
    }
}
