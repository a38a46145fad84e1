// Replaces: the app's backend servers, all on one HTTPS listener (127.0.0.1:443, or the port in the
// system property stubs.port), told apart by the Host header:
//   gazir-api.example   /api/v1/<path> (code 0) and /v5/<path> (code 200)   - Account.request
//   cc.movies.example   /v5/<path> and /h5api/<path> (code 200, error in msg) - MovieApi / MovieFeed
//   media.example       /api/v1/public/banners (code 0)                       - PlacementBanners
//   comments.example    /api/v1/member/comments and member/movies/<id>/report (multipart, code 0)
//   cc.host.example     images (one placeholder PNG), the episode video (with Range), uploads
// This file holds the TLS and HTTP plumbing, the routing table and the API that tests use.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final String STORE_PASSWORD = "nikapstub";
    /** Shared through System properties so every class loader (e.g. Robolectric sandboxes) reaches one server. */
    private static final String BRIDGE = "stubs.server.bridge";
    private static StubServer instance;
    private static volatile long clockOffsetMs;

    /**
     * The stand-in's clock: wall time plus what tests added with advanceClock. It reads
     * java.time.Instant rather than System.currentTimeMillis, which Robolectric redirects to its
     * fake clock in the classes it loads.
     */
    static long now() { return java.time.Instant.now().toEpochMilli() + clockOffsetMs; }

    private final BiFunction<String, Object[], Object> bridge; // set when this instance is a proxy
    private final Object lock = new Object();
    private HttpsServer server;
    private int port;
    private Path dir;
    private byte[] poster, video;
    private Catalog catalog;
    private Members members;
    private Social social;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<Route> routes = new ArrayList<>();

    private StubServer(BiFunction<String, Object[], Object> bridge) { this.bridge = bridge; }

    // ================= public API (tests and main) =================

    /** Starts the server once per JVM and returns the running instance (idempotent). */
    @SuppressWarnings("unchecked")
    public static synchronized StubServer start() {
        if (instance != null) return instance;
        Object shared = System.getProperties().get(BRIDGE);
        if (shared instanceof BiFunction) return instance = new StubServer((BiFunction<String, Object[], Object>) shared);
        StubServer s = new StubServer(null);
        try { s.boot(); } catch (Exception e) { throw new IllegalStateException("stub server failed to start: " + e, e); }
        BiFunction<String, Object[], Object> call = s::call;
        System.getProperties().put(BRIDGE, call);
        return instance = s;
    }

    /** The running instance; starts it if needed. */
    public static StubServer get() { return start(); }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("[stubs] Nikap stand-in API server on https://127.0.0.1:" + s.port() + " (data " + s.dir + ")");
        Thread.currentThread().join();
    }

    public int port() { return (Integer) invoke("port"); }
    /** The last SMS code sent to a phone (any purpose), or null. */
    public String lastSmsCode(String phone) { return (String) invoke("lastSmsCode", phone); }
    /** Length of the SMS codes made from now on (default 4, as the app's code sheet takes, or the system property stubs.smsDigits). */
    public void setSmsCodeLength(int digits) { invoke("setSmsCodeLength", digits); }
    /** Marks a pending order paid (VIP days or the bought episode take effect); false if unknown or already paid. */
    public boolean markOrderPaid(String orderNo) { return (Boolean) invoke("markOrderPaid", orderNo); }
    /** Order numbers of a member (by member id or phone), oldest first. */
    @SuppressWarnings("unchecked")
    public List<String> orderNumbers(String member) { return (List<String>) invoke("orderNumbers", member); }
    /** Status of an order ("pending" or "paid"), or null. */
    public String orderStatus(String orderNo) { return (String) invoke("orderStatus", orderNo); }
    /** Makes one access token expired; false when unknown. */
    public boolean expireAccessToken(String token) { return (Boolean) invoke("expireAccessToken", token); }
    /** Makes every access token issued so far expired; returns how many. */
    public int expireAllAccessTokens() { return (Integer) invoke("expireAllAccessTokens"); }
    /** Lifetime in seconds of access tokens issued from now on. */
    public void setAccessTokenLifetime(long seconds) { invoke("setAccessTokenLifetime", seconds); }
    public boolean isAccessTokenValid(String token) { return (Boolean) invoke("isAccessTokenValid", token); }
    /** Member id of a phone, or null. */
    public String memberIdByPhone(String phone) { return (String) invoke("memberIdByPhone", phone); }
    /** Adds VIP days to a member (by id or phone). */
    public void grantVip(String member, int days) { invoke("grantVip", member, days); }
    /** Sets the password used by auth/password-login for a member (by id or phone). */
    public void setPassword(String member, String password) { invoke("setPassword", member, password); }
    /** Makes a member (by id or phone) an agent. */
    public void makeAgent(String member) { invoke("makeAgent", member); }
    /** Records a visit of an invite link from a device, matched later by public/invite/claim. */
    public void recordInviteVisit(String code, String model, int screenW, int screenH) { invoke("recordInviteVisit", code, model, screenW, screenH); }
    /** Turns a feature flag of public/config (config.features) on or off until reset(). */
    public void setFeature(String key, boolean on) { invoke("setFeature", key, on); }
    /** Moves the stand-in's clock forward (token, SMS, pass and VIP expiry); negative values are ignored. */
    public void advanceClock(long seconds) { invoke("advanceClock", seconds); }
    /** Drops all members, tokens, orders, comments and rooms, resets the clock and reloads the data files. */
    public void reset() { invoke("reset"); }
    /** Closes the listener, so requests fail to connect as with a server that is down; resume() opens it again. */
    public void stop() { invoke("stop"); }
    public void resume() { invoke("resume"); }
    /** Recent requests as "METHOD host path -> status", oldest first (at most 1000). */
    @SuppressWarnings("unchecked")
    public List<String> requestLog() { return (List<String>) invoke("requestLog"); }

    private Object invoke(String name, Object... args) {
        return bridge != null ? bridge.apply(name, args) : call(name, args);
    }

    /** The real implementation behind the public methods (reached directly or through the bridge). */
    private Object call(String name, Object[] a) {
        synchronized (lock) {
            switch (name) {
                case "port": return port;
                case "lastSmsCode": return members.lastSmsCode((String) a[0]);
                case "setSmsCodeLength": members.smsDigits = ((Number) a[0]).intValue(); return null;
                case "markOrderPaid": return members.markOrderPaid((String) a[0]);
                case "orderNumbers": {
                    Members.Member m = member((String) a[0]);
                    List<String> out = new ArrayList<>();
                    for (String no : members.orders.keySet()) if (m != null && members.orderOwnerOf(no) == m.id) out.add(no);
                    return out;
                }
                case "orderStatus": {
                    Map<String, Object> o = members.orders.get((String) a[0]);
                    return o == null ? null : Json.str(o.get("status"));
                }
                case "expireAccessToken": return members.expireAccessToken((String) a[0]);
                case "expireAllAccessTokens": return members.expireAllAccessTokens();
                case "setAccessTokenLifetime": members.accessTtl = ((Number) a[0]).longValue(); return null;
                case "stop": server.stop(0); return null;
                case "resume": try { listen(); } catch (Exception e) { throw new IllegalStateException(e); } return null;
                case "isAccessTokenValid": return members.tokenValid((String) a[0]);
                case "memberIdByPhone": {
                    Members.Member m = members.byPhone((String) a[0]);
                    return m == null ? null : String.valueOf(m.id);
                }
                case "grantVip": members.grantVip(required((String) a[0]), ((Number) a[1]).longValue()); return null;
                case "setPassword": required((String) a[0]).password = (String) a[1]; return null;
                case "makeAgent": required((String) a[0]).agent = true; return null;
                case "recordInviteVisit":
                    members.recordInviteVisit((String) a[0], (String) a[1], ((Number) a[2]).intValue(), ((Number) a[3]).intValue());
                    return null;
                case "setFeature": Json.obj(Json.obj(catalog.site.get("config")).get("features")).put((String) a[0], a[1]); return null;
                case "advanceClock": clockOffsetMs += Math.max(0, ((Number) a[0]).longValue()) * 1000; return null;
                case "reset": clockOffsetMs = 0; loadState(); return null;
                case "requestLog": synchronized (log) { return new ArrayList<>(log); }
                default: throw new IllegalArgumentException("unknown stub call " + name);
            }
        }
    }

    private Members.Member member(String idOrPhone) {
        Members.Member m = members.byPhone(idOrPhone);
        return m != null ? m : members.members.get(Json.num(idOrPhone, -1));
    }

    private Members.Member required(String idOrPhone) {
        Members.Member m = member(idOrPhone);
        if (m == null) throw new IllegalArgumentException("no member " + idOrPhone);
        return m;
    }

    // ================= boot =================

    private void boot() throws Exception {
        dir = findDir();
        poster = Files.readAllBytes(dir.resolve("media/poster.png"));
        video = Files.readAllBytes(dir.resolve("media/episode.mp4"));
        loadState();
        defineRoutes();
        listen();
    }

    /** Opens the HTTPS listener on 127.0.0.1 (again after stop()). */
    private void listen() throws Exception {
        port = Integer.getInteger("stubs.port", 443);
        char[] pw = System.getProperty("stubs.storePassword", STORE_PASSWORD).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", dir.resolve("server.p12").toString()))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "stubs-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        // Threads inherit daemon status, so starting from a daemon thread keeps the server's
        // dispatcher from holding a test JVM open; main() keeps its own thread alive instead.
        Thread starter = new Thread(server::start, "stubs-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        port = server.getAddress().getPort();
    }

    private void loadState() {
        try {
            Catalog c = new Catalog();
            c.load(dir.resolve("data"));
            catalog = c;
            members = new Members(catalog);
            social = new Social(catalog, members);
            uploads.clear();
        } catch (Exception e) { throw new IllegalStateException("cannot read stubs/data: " + e, e); }
    }

    /** stubs/ : the system property stubs.dir, else ./stubs or a parent's stubs/ holding data/catalog.json. */
    private static Path findDir() {
        String configured = System.getProperty("stubs.dir");
        if (configured != null) return Paths.get(configured).toAbsolutePath();
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/data/catalog.json"))) return p.resolve("stubs");
            if (Files.exists(p.resolve("data/catalog.json")) && Files.exists(p.resolve("server.p12"))) return p;
        }
        throw new IllegalStateException("stubs/data not found; set -Dstubs.dir=<path to stubs>");
    }

    // ================= routing =================

    private enum Auth { PUBLIC, OPTIONAL, MEMBER }

    private static final class Route {
        final String method; final Pattern pattern; final Auth auth; final Function<Req, Object> handler;
        Route(String method, String regex, Auth auth, Function<Req, Object> handler) {
            this.method = method; this.pattern = Pattern.compile(regex); this.auth = auth; this.handler = handler;
        }
    }

    private void on(String method, String regex, Auth auth, Function<Req, Object> h) { routes.add(new Route(method, regex, auth, h)); }

    private void defineRoutes() {
        final Auth P = Auth.PUBLIC, O = Auth.OPTIONAL, M = Auth.MEMBER;
        // public
        on("GET", "public/config", P, r -> catalog.config());
        on("GET", "public/ads", P, r -> catalog.ads(r));
        on("GET", "public/banners", P, r -> catalog.banners(r));
        on("GET", "public/artists", P, r -> catalog.artists(r));
        on("GET", "public/artists/(\\d+)/movies", P, r -> catalog.artistMovies(r));
        on("GET", "public/comment-phrases", P, r -> Json.map("items", catalog.site.get("phrases")));
        on("GET", "public/content-revision", P, r -> Json.map("revision", String.valueOf(catalog.movies.size())));
        on("POST", "public/device", P, r -> Json.map("state", r.str("state")));
        on("POST", "public/invite/claim", P, r -> members.claim(r));
        on("GET", "public/movies/(\\d+)/comments", O, r -> social.movieComments(r));
        on("GET", "public/comments/(\\d+)/replies", O, r -> social.replies(r));
        // auth
        on("POST", "auth/sms/send", P, r -> members.smsSend(r));
        on("POST", "auth/sms-login", P, r -> members.smsLogin(r));
        on("POST", "auth/password-login", P, r -> members.passwordLogin(r));
        on("POST", "auth/wechat/app-login", P, r -> members.wechatLogin(r));
        on("POST", "auth/refresh", P, r -> members.refresh(r));
        on("POST", "auth/wechat/app-bind", M, r -> members.wechatBind(r));
        on("POST", "auth/logout", M, r -> members.logout(r));
        on("GET", "auth/me", M, r -> members.me(members.require(r)));
        on("POST", "auth/presence", M, r -> Json.map("state", r.str("state")));
        // member state
        on("GET", "member/favorites", M, r -> members.favorites(r));
        on("POST", "member/favorites/toggle", M, r -> members.toggleFavorite(r));
        on("POST", "member/like/toggle", M, r -> members.toggleLike(r));
        on("GET", "member/history", M, r -> members.history(r));
        on("GET", "member/notices", M, r -> members.notices(r));
        on("POST", "member/notices/read", M, r -> members.readNotices(r));
        on("GET", "member/invite", M, r -> members.invite(r));
        on("POST", "member/invite/bind", M, r -> members.bindInvite(r));
        on("GET", "member/agent", M, r -> members.agent(r));
        on("POST", "member/agent/withdraw", M, r -> members.withdraw(r));
        on("POST", "member/profile", M, r -> members.changeName(r));
        on("*", "member/checkin", M, r -> members.checkIn(r));
        on("GET", "public/users/(\\d+)", P, r -> members.publicUser(r));
        on("POST", "member/avatar", M, r -> members.changeAvatar(r, uploads));
        on("POST", "member/phone/bind", M, r -> members.bindPhone(r));
        on("POST", "member/account/delete", M, r -> members.deleteAccount(r));
        // orders (billing stand-in)
        on("GET", "member/orders", M, r -> members.myOrders(r));
        on("POST", "orders", M, r -> members.createOrder(r));
        on("POST", "orders/([A-Za-z0-9]+)/retry", M, r -> members.retryOrder(r));
        on("GET", "orders/([A-Za-z0-9]+)", M, r -> members.order(r));
        // comments
        on("POST", "member/comments", M, r -> social.post(r, uploads));
        on("POST", "member/comments/(\\d+)/like", M, r -> social.like(r));
        on("POST", "member/comments/(\\d+)/report", M, r -> social.report(r));
        on("POST", "member/comments/(\\d+)/delete", M, r -> social.delete(r));
        on("GET", "member/my-comments", M, r -> social.myComments(r));
        on("POST", "member/movies/(\\d+)/report", M, r -> social.reportMovie(r));
        // play and cast
        on("POST", "play/movies/(\\d+)/episodes/(\\d+)/authorize", O, r -> catalog.authorize(r, members));
        on("POST", "play/progress", M, r -> members.progress(r));
        on("POST", "member/cast/check", M, r -> social.castCheck(r));
        on("POST", "play/cast", M, r -> social.castStart(r));
        on("POST", "play/cast/end", M, r -> social.castEnd(r));
        // watch party
        on("POST", "member/watch/rooms", M, r -> social.createRoom(r));
        on("POST", "member/watch/rooms/([A-Za-z0-9]+)/join", M, r -> social.joinRoom(r));
        on("POST", "member/watch/rooms/([A-Za-z0-9]+)/leave", M, r -> social.leaveRoom(r));
        on("POST", "member/watch/rooms/([A-Za-z0-9]+)/messages", M, r -> social.message(r));
        on("POST", "member/watch/rooms/([A-Za-z0-9]+)/sync", M, r -> social.sync(r));
        on("GET", "member/watch/rooms/([A-Za-z0-9]+)/poll", M, r -> social.poll(r));
        // v5 catalogue (GET, or POST with a form body as MovieApi may send)
        on("*", "v5/catalog/detail", O, r -> catalog.detail(r, members, social));
        on("*", "v5/catalog/list", P, r -> catalog.cloudList(r));
        on("*", "v5/catalog/lists", P, r -> catalog.lists(r));
        on("*", "v5/catalog/categories", P, r -> catalog.categories(r));
        on("*", "v5/catalog/hot", P, r -> catalog.hot(r));
        on("*", "v5/index/home", P, r -> catalog.home(r));
        on("*", "v5/index/groups", P, r -> catalog.groups(r));
        on("*", "v5/index/update", P, r -> catalog.updates(r));
        on("*", "v5/index/new", P, r -> catalog.newest(r));
        on("*", "v5/search/index", P, r -> catalog.search(r));
        on("*", "v5/vip/index", P, r -> catalog.vipIndex(r));
        on("*", "h5api/content/hotSearch", P, r -> catalog.hotSearch(r));
    }

    /** Which API paths a host answers; unknown hosts (localhost, 127.0.0.1) answer all. */
    private static boolean hostAllows(String host, boolean v1, String path) {
        switch (host) {
            case "gazir-api.example": return v1 || path.startsWith("v5/");
            case "cc.movies.example": return !v1;
            case "media.example": return v1 && path.equals("public/banners");
            case "comments.example": return v1 && (path.equals("member/comments") || path.matches("member/movies/\\d+/report"));
            case "cc.host.example": return false;
            default: return true;
        }
    }

    // ================= HTTP =================

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        String host = hostOf(ex);
        String rawPath = ex.getRequestURI().getRawPath();
        try {
            String path = java.net.URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
            boolean v1 = path.startsWith("/api/v1/");
            String sub = v1 ? path.substring(8) : (path.startsWith("/v5/") || path.startsWith("/h5api/")) ? path.substring(1) : null;
            if (sub != null && !host.equals("cc.host.example")) {
                if (!hostAllows(host, v1, sub)) status = send(ex, 404, envelope(v1, 404, "no such endpoint on " + host, null));
                else status = api(ex, host, v1, sub);
            } else status = serveFile(ex, path);
        } catch (Exception e) {
            e.printStackTrace();
            status = send(ex, 500, envelope(true, 500, "stub server error: " + e, null));
        } finally {
            synchronized (log) {
                log.add(ex.getRequestMethod() + " " + host + " " + ex.getRequestURI() + " -> " + status);
                if (log.size() > 1000) log.remove(0);
            }
            if (Boolean.getBoolean("stubs.log")) System.out.println("[stubs] " + ex.getRequestMethod() + " " + host + rawPath + " -> " + status);
            ex.close();
        }
    }

    private static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        return colon > 0 && !h.endsWith("]") ? h.substring(0, colon) : h;
    }

    private int api(HttpExchange ex, String host, boolean v1, String path) throws IOException {
        Req r = new Req();
        r.host = host;
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = path;
        Req.parseQuery(ex.getRequestURI().getRawQuery(), r.query);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) r.token = auth.substring(7).trim();
        else if (r.header("X-Member-Token") != null) r.token = r.header("X-Member-Token").trim();
        Object data;
        int status = 200;
        try {
            byte[] body = Req.readAll(ex.getRequestBody());
            r.parseBody(body, r.header("Content-Type"));
            Route route = null;
            boolean methodMismatch = false;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (!m.matches()) continue;
                if (!candidate.method.equals("*") && !candidate.method.equals(r.method)) { methodMismatch = true; continue; }
                route = candidate;
                for (int g = 1; g <= m.groupCount(); g++) r.params.add(m.group(g));
                break;
            }
            if (route == null) throw methodMismatch ? new ApiError(405, "method not allowed") : ApiError.notFound("no such endpoint: " + path);
            synchronized (lock) {
                boolean tokenOk = members.resolve(r);
                if (route.auth != Auth.PUBLIC && !tokenOk) throw ApiError.unauthorized("كىرىش ۋاقتى ئۆتتى، قايتا كىرىڭ");
                if (route.auth == Auth.MEMBER) members.require(r);
                data = route.handler.apply(r);
            }
            return send(ex, 200, envelope(v1, 0, "ok", data));
        } catch (ApiError e) {
            status = e.status;
            return send(ex, status, envelope(v1, status, e.getMessage(), null));
        }
    }

    private static String envelope(boolean v1, int status, String message, Object data) {
        int code = status == 0 ? (v1 ? 0 : 200) : status;
        return Json.write(Json.map("code", code, "message", message, "msg", message, "data", data));
    }

    private static int send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        return status;
    }

    private static final Pattern PLAY = Pattern.compile("/media/play/(\\d+)/(\\d+)\\.mp4");

    /** cc.host.example: play video (needs the play pass), trailers and ad videos, uploads, images, pay page. */
    private int serveFile(HttpExchange ex, String path) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        Matcher play = PLAY.matcher(path);
        if (play.matches()) {
            String pass = ex.getRequestHeaders().getFirst("X-Vod-Pass");
            if (pass == null) pass = queryValue(ex, "vod_pass");
            if (!catalog.passValid(pass, Long.parseLong(play.group(1)), Long.parseLong(play.group(2))))
                return sendBytes(ex, 403, "text/plain", "play pass missing, expired or not for this episode\n".getBytes(StandardCharsets.UTF_8));
            return sendRange(ex, video, "video/mp4");
        }
        if (lower.startsWith("/media/") && lower.endsWith(".mp4")) return sendRange(ex, video, "video/mp4");
        byte[] upload = uploads.get(path);
        if (upload != null) return sendRange(ex, upload, "image/jpeg");
        if (lower.matches(".*\\.(png|jpe?g|webp|gif)")) return sendRange(ex, poster, "image/png");
        if (lower.startsWith("/pay/")) {
            String no = path.substring(5);
            String status;
            synchronized (lock) {
                Map<String, Object> o = members.orders.get(no);
                status = o == null ? null : Json.str(o.get("status"));
            }
            if (status == null) return sendBytes(ex, 404, "text/plain", "no such order\n".getBytes(StandardCharsets.UTF_8));
            String html = "<html><body><h1>Nikap billing stand-in</h1><p>Order " + no + ": " + status
                    + "</p><p>This stand-in never completes a payment.</p></body></html>";
            return sendBytes(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return sendBytes(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String queryValue(HttpExchange ex, String key) {
        Map<String, String> q = new java.util.LinkedHashMap<>();
        Req.parseQuery(ex.getRequestURI().getRawQuery(), q);
        return q.get(key);
    }

    private static int sendBytes(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : b.length);
        if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        return status;
    }

    /** Sends bytes honouring a single "Range: bytes=a-b" (also "a-" and "-n"). */
    private static int sendRange(HttpExchange ex, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) return sendBytes(ex, 200, type, b);
        String spec = range.substring(6).trim();
        long start, end;
        try {
            int dash = spec.indexOf('-');
            String a = spec.substring(0, dash).trim(), z = spec.substring(dash + 1).trim();
            if (a.isEmpty()) { start = Math.max(0, b.length - Long.parseLong(z)); end = b.length - 1; }
            else { start = Long.parseLong(a); end = z.isEmpty() ? b.length - 1 : Math.min(Long.parseLong(z), b.length - 1); }
        } catch (RuntimeException e) { return sendBytes(ex, 200, type, b); }
        if (start >= b.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            return sendBytes(ex, 416, "text/plain", new byte[0]);
        }
        byte[] part = java.util.Arrays.copyOfRange(b, (int) start, (int) end + 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
        return sendBytes(ex, 206, type, part);
    }
}
