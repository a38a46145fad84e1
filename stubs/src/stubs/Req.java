// Replaces: nothing by itself. Request and error types of the stand-in API server (stubs/StubServer):
// one parsed HTTP request (query, JSON / form / multipart body, headers, member) and the error that
// turns into an HTTP status with a message.
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Req {
    /** One uploaded file of a multipart body. */
    static final class Part {
        final String name, filename, type;
        final byte[] bytes;
        Part(String name, String filename, String type, byte[] bytes) {
            this.name = name; this.filename = filename; this.type = type; this.bytes = bytes;
        }
    }

    String host = "", method = "GET", path = "";
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    Map<String, Object> body = new LinkedHashMap<>();
    final List<Part> files = new ArrayList<>();
    List<String> params = new ArrayList<>();
    /** Bearer token (Authorization) or X-Member-Token, null when none was sent. */
    String token;
    /** The member of a valid token, else null. */
    Members.Member member;

    boolean youth() { return "1".equals(headers.get("x-youth-mode")); }

    String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

    /** A field of the body, else of the query string, as text ("" when absent). */
    String str(String key) {
        if (body.containsKey(key)) return Json.str(body.get(key)).trim();
        String q = query.get(key);
        return q == null ? "" : q.trim();
    }

    boolean has(String key) { return body.containsKey(key) || query.containsKey(key); }

    long num(String key, long dflt) { return has(key) ? Json.num(str(key), dflt) : dflt; }

    int page() { return (int) Math.max(1, num("page", 1)); }

    int pageSize(int dflt) {
        long v = num("page_size", num("pageSize", dflt));
        return (int) Math.min(100, Math.max(1, v));
    }

    long id(int group) {
        try { return Long.parseLong(params.get(group)); } catch (RuntimeException e) { throw ApiError.notFound("not found"); }
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Reads a JSON, form or multipart body according to its content type. */
    void parseBody(byte[] raw, String contentType) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (raw.length == 0) return;
        if (type.startsWith("multipart/")) {
            String boundary = null;
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
            if (boundary == null) throw ApiError.bad("multipart body without boundary");
            parseMultipart(raw, boundary);
        } else if (type.contains("x-www-form-urlencoded")) {
            Map<String, String> form = new LinkedHashMap<>();
            parseQuery(new String(raw, StandardCharsets.UTF_8), form);
            body.putAll(form);
        } else {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return;
            Object v;
            try { v = Json.parse(text); } catch (RuntimeException e) { throw ApiError.bad("malformed JSON body"); }
            if (!(v instanceof Map)) throw ApiError.bad("JSON body must be an object");
            body = Json.obj(v);
        }
    }

    private void parseMultipart(byte[] raw, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start += 2; // CRLF after the boundary line
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String head = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(raw, delim, headerEnd + 4);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next boundary
            byte[] content = new byte[Math.max(0, end - (headerEnd + 4))];
            System.arraycopy(raw, headerEnd + 4, content, 0, content.length);
            String name = null, filename = null, ctype = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) ctype = line.substring(13).trim();
            }
            if (name != null) {
                if (filename != null) files.add(new Part(name, filename, ctype, content));
                else body.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
