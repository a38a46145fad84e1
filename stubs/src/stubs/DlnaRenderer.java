// Replaces: a DLNA/UPnP media renderer (a TV on the same Wi-Fi) for the app's cast feature (ui/cast: Dlna, DlnaSoap).
// It answers SSDP M-SEARCH on a UDP port on 127.0.0.1 (the app's SSDP target is the system property
// nikap.dlna.ssdp, e.g. -Dnikap.dlna.ssdp=127.0.0.1:<port>), serves its device description over HTTP on
// 127.0.0.1, and keeps AVTransport state for SetAVTransportURI, Play, Pause, Seek, Stop, GetPositionInfo and
// GetTransportInfo. As a TV does, it fetches the address it is given (a plain GET, no app headers; the JVM's trust
// store decides which servers it trusts) and plays only media that came back: Play waits in TRANSITIONING until then
// and ends STOPPED when the fetch fails. The duration is the MP4's (its mvhd box); the position runs on the clock
// while PLAYING, up to that duration.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer {
    static final String UDN = "uuid:5e1f0c2a-7d44-4b1e-9a6c-000000000001";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    /** Transport state, read by tests. */
    public static volatile String uri = "";
    public static volatile String state = "NO_MEDIA_PRESENT";
    private static double position;
    private static double duration;
    /** The media at [uri]: null while it is fetched, else whether it came back. */
    private static Boolean media;
    private static long since;
    private static int ssdpPort;

    private DlnaRenderer() {}

    /** Starts the renderer once per JVM; returns its SSDP (UDP) port on 127.0.0.1. */
    public static synchronized int start() throws IOException {
        if (ssdpPort != 0) return ssdpPort;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        int httpPort = http.getAddress().getPort();
        // Only the description and the AVTransport control URL are served here; the SCPD, event
        // and RenderingControl URLs that the description lists get the HTTP server's 404, where a
        // UPnP device answers at each of them.
        http.createContext("/description.xml", ex -> reply(ex, 200, description()));
        http.createContext("/AVTransport/control", DlnaRenderer::control);
        http.start();
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread t = new Thread(() -> answer(udp, httpPort), "dlna-ssdp");
        t.setDaemon(true);
        t.start();
        return ssdpPort = udp.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("-Dnikap.dlna.ssdp=127.0.0.1:" + start());
        Thread.currentThread().join();
    }

    private static void answer(DatagramSocket udp, int httpPort) {
        byte[] buf = new byte[4096];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String st = header(text, "ST");
                // Only M-SEARCH requests get an answer, and it goes out at once: the random MX
                // delay a UPnP device waits before replying is skipped, and no ssdp:alive or
                // ssdp:byebye NOTIFY messages are ever sent.
                if (!text.startsWith("M-SEARCH") || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice")
                        || st.equals("urn:schemas-upnp-org:device:MediaRenderer:1") || st.equals(AVT))) continue;
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort + "/description.xml\r\n"
                        + "SERVER: Linux/6 UPnP/1.0 DlnaRenderer/1.0\r\nST: " + st + "\r\nUSN: " + UDN + "::" + st + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String header(String text, String name) {
        for (String line : text.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) return line.substring(i + 1).trim();
        }
        return "";
    }

    private static String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Stand-in TV</friendlyName>"
                + "<manufacturer>Nikap Stubs</manufacturer><manufacturerURL>http://127.0.0.1/</manufacturerURL>"
                + "<modelName>DlnaRenderer</modelName><modelNumber>1.0</modelNumber><UDN>" + UDN + "</UDN><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                + "<SCPDURL>/RenderingControl/scpd.xml</SCPDURL><controlURL>/RenderingControl/control</controlURL><eventSubURL>/RenderingControl/event</eventSubURL></service>"
                + "<service><serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>"
                + "</serviceList></device></root>";
    }

    private static synchronized double now() {
        double at = state.equals("PLAYING") ? position + (System.currentTimeMillis() - since) / 1000.0 : position;
        return duration > 0 ? Math.min(at, duration) : at;
    }

    /** Fetches [address] as a TV does; a Play sent meanwhile starts once the media came back. */
    private static void fetch(String address) {
        double seconds = -1;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            if (c.getResponseCode() / 100 == 2) seconds = mp4Duration(c.getInputStream().readAllBytes());
            c.disconnect();
        } catch (IOException | RuntimeException ignored) {
            // not reachable: no media
        }
        synchronized (DlnaRenderer.class) {
            if (!address.equals(uri) || media != null) return;
            media = seconds >= 0;
            duration = Math.max(0, seconds);
            if (state.equals("TRANSITIONING")) {
                state = media ? "PLAYING" : "STOPPED";
                since = System.currentTimeMillis();
            }
        }
    }

    /** The duration in an MP4's movie header (mvhd), 0 when there is none. */
    private static double mp4Duration(byte[] b) {
        for (int i = 4; i + 24 <= b.length; i++) {
            if (b[i] != 'm' || b[i + 1] != 'v' || b[i + 2] != 'h' || b[i + 3] != 'd') continue;
            ByteBuffer box = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
            boolean wide = box.getInt() >>> 24 == 1;
            box.position(box.position() + (wide ? 16 : 8));
            long scale = box.getInt() & 0xffffffffL;
            long units = wide ? box.getLong() : box.getInt() & 0xffffffffL;
            return scale == 0 ? 0 : (double) units / scale;
        }
        return 0;
    }

    private static synchronized void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        // The InstanceID argument is never read, so every instance number reaches the one
        // transport, and Play ignores its Speed argument.
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String out = "";
        switch (action) {
            case "SetAVTransportURI" -> {
                uri = unescape(arg(body, "CurrentURI")); state = "STOPPED"; position = 0; duration = 0; media = null;
                String address = uri;
                Thread t = new Thread(() -> fetch(address), "dlna-fetch");
                t.setDaemon(true);
                t.start();
            }
            case "Play" -> {
                if (uri.isEmpty()) { fault(ex, 701, "Transition not available"); return; }
                if (Boolean.FALSE.equals(media)) { fault(ex, 716, "Resource not found"); return; }
                if (media == null) state = "TRANSITIONING";
                else if (!state.equals("PLAYING")) { since = System.currentTimeMillis(); state = "PLAYING"; }
            }
            case "Pause" -> { position = now(); state = "PAUSED_PLAYBACK"; }
            case "Stop" -> { position = 0; state = "STOPPED"; }
            case "Seek" -> {
                // The Unit argument is ignored, so any target of three colon-separated fields is
                // taken as a time, and a target past the duration is accepted rather than answered
                // with a UPnP seek error.
                String[] p = arg(body, "Target").split(":");
                if (p.length != 3) { fault(ex, 710, "Seek mode not supported"); return; }
                position = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Double.parseDouble(p[2]);
                since = System.currentTimeMillis();
            }
            case "GetPositionInfo" -> out = "<Track>1</Track><TrackDuration>" + clock(duration) + "</TrackDuration><TrackMetaData></TrackMetaData><TrackURI>"
                    + escape(uri) + "</TrackURI><RelTime>" + clock(now()) + "</RelTime><AbsTime>" + clock(now())
                    + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            case "GetTransportInfo" -> out = "<CurrentTransportState>" + state
                    + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            default -> { fault(ex, 401, "Invalid Action"); return; }
        }
        reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AVT + "\">" + out + "</u:" + action + "Response>"));
    }

    private static String arg(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String clock(double seconds) {
        long t = (long) Math.max(0, seconds);
        return String.format("%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + inner + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode><errorDescription>"
                + text + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
