// Replaces: the member side of gazir-api.example/api/v1: auth/* (SMS, password and WeChat login,
// token refresh and logout, auth/me), member/* state (favourites, likes, history, notices, invite,
// agent centre, profile changes, account deletion), play/progress, public/invite/claim and the
// billing side (orders stay unpaid; only test code marks one paid through StubServer.markOrderPaid).
package stubs;

import java.security.SecureRandom;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Members {
    static final class Member {
        long id, createdAt, vipEnd;
        String phone = "", password, nickname = "", avatar = "", wechat, wechatNick, inviteCode;
        Long inviterId;
        boolean deleted, agent;
        long balanceFen, totalFen;
        long points, lastCheckDay = -2; int streak;
        final Map<Long, Long> favorites = new LinkedHashMap<>();
        final Set<Long> likes = new HashSet<>();
        final Map<String, Map<String, Object>> history = new LinkedHashMap<>();
        final Set<Long> purchased = new HashSet<>();
        final List<Map<String, Object>> notices = new ArrayList<>();
        final Set<Long> readNotices = new HashSet<>();
        final List<Map<String, Object>> commissions = new ArrayList<>(), withdrawals = new ArrayList<>();

        boolean vipActive() { return vipEnd > StubServer.now() / 1000; }

        /** The episode last watched of a movie, as the string the app's Movie.from reads. */
        String resumeEpisode(long movie) {
            return history.values().stream().filter(h -> Json.num(h.get("movie_id"), 0) == movie)
                    .max(Comparator.comparingLong(h -> Json.num(h.get("updated_at"), 0)))
                    .map(h -> Json.str(h.get("episode_id"))).orElse(null);
        }
    }

    static final class Session {
        long member, accessExp, refreshExp; String access, refresh; boolean revoked;
    }

    private static final class Sms { String code, purpose; long expires; int tries; }

    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    final Map<Long, Member> members = new LinkedHashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, Long> orderOwner = new HashMap<>();
    private final List<String[]> inviteVisits = new ArrayList<>();
    private long nextMember = 10001, nextNotice = 1000, nextOrder = 1, nextWithdrawal = 1, uploadSeq = 1;
    int smsDigits = Integer.getInteger("stubs.smsDigits", 4);
    long accessTtl;

    Members(Catalog catalog) {
        this.catalog = catalog;
        accessTtl = Long.getLong("stubs.accessTtl", Json.num(catalog.server().get("access_token_ttl_seconds"), 7200));
        for (Object o : Json.list(catalog.site.get("members"))) {
            Map<String, Object> j = Json.obj(o);
            Member m = create(Json.num(j.get("id"), 0));
            m.phone = Json.str(j.get("phone"));
            m.password = j.containsKey("password") ? Json.str(j.get("password")) : null;
            m.nickname = Json.str(j.get("nickname"));
            m.agent = Json.bool(j.get("agent"));
            long days = Json.num(j.get("vip_days"), 0);
            if (days > 0) m.vipEnd = StubServer.now() / 1000 + days * 86400;
        }
    }

    long conf(String key, long dflt) { return Json.num(catalog.server().get(key), dflt); }

    private Member create(long id) {
        Member m = new Member();
        m.id = id > 0 ? id : nextMember;
        nextMember = Math.max(nextMember, m.id + 1);
        m.createdAt = StubServer.now() / 1000;
        m.inviteCode = inviteCode(m.id);
        members.put(m.id, m);
        return m;
    }

    private String inviteCode(long id) {
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            String code = b.toString();
            if (members.values().stream().noneMatch(m -> code.equals(m.inviteCode))) return code;
        }
    }

    private String token(String prefix) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix);
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    Member byPhone(String phone) {
        return members.values().stream().filter(m -> !m.deleted && phone.equals(m.phone)).findFirst().orElse(null);
    }

    // ---- tokens ----

    private Map<String, Object> issue(Member m) {
        Session s = new Session();
        s.member = m.id;
        s.access = token("at");
        s.refresh = token("rt");
        long now = StubServer.now();
        s.accessExp = now + accessTtl * 1000;
        s.refreshExp = now + conf("refresh_token_ttl_seconds", 2592000) * 1000;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return Json.map("access_token", s.access, "refresh_token", s.refresh, "token_type", "Bearer",
                "expires_in", accessTtl, "member_id", String.valueOf(m.id));
    }

    /** Sets r.member from a valid token; returns false when a token was sent but is not valid. */
    boolean resolve(Req r) {
        if (r.token == null || r.token.isEmpty()) return true;
        Session s = byAccess.get(r.token);
        if (s == null || s.revoked || s.accessExp <= StubServer.now()) return false;
        Member m = members.get(s.member);
        if (m == null || m.deleted) return false;
        r.member = m;
        return true;
    }

    Member require(Req r) {
        if (r.token == null || r.token.isEmpty()) throw ApiError.unauthorized("ئاۋۋال كىرىڭ");
        if (r.member == null) throw ApiError.unauthorized("كىرىش ۋاقتى ئۆتتى، قايتا كىرىڭ");
        return r.member;
    }

    boolean expireAccessToken(String token) {
        Session s = byAccess.get(token);
        if (s == null) return false;
        s.accessExp = StubServer.now() - 1;
        return true;
    }

    int expireAllAccessTokens() {
        int n = 0;
        for (Session s : byAccess.values()) if (s.accessExp > StubServer.now()) { s.accessExp = StubServer.now() - 1; n++; }
        return n;
    }

    boolean tokenValid(String access) {
        Session s = byAccess.get(access);
        return s != null && !s.revoked && s.accessExp > StubServer.now();
    }

    private void revokeAll(long member) {
        for (Session s : byAccess.values()) if (s.member == member) s.revoked = true;
    }

    // ---- auth ----

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    Object smsSend(Req r) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) throw ApiError.bad("تېلېفون نومۇرى خاتا");
        String purpose = r.str("purpose").isEmpty() ? "login" : r.str("purpose");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < smsDigits; i++) code.append(random.nextInt(10));
        Sms s = new Sms();
        s.code = code.toString();
        s.purpose = purpose;
        s.expires = StubServer.now() + conf("sms_ttl_seconds", 300) * 1000;
        sms.put(phone, s);
        System.out.println("[stubs] SMS code for " + phone + " (" + purpose + "): " + s.code);
        return Json.map("sent", true, "expires_in", conf("sms_ttl_seconds", 300), "retry_after", 60);
    }

    String lastSmsCode(String phone) {
        Sms s = sms.get(phone);
        return s == null ? null : s.code;
    }

    private void checkCode(String phone, String code, String purpose) {
        Sms s = sms.get(phone);
        if (s == null || s.expires <= StubServer.now()) throw ApiError.bad("دەلىللەش كودى ۋاقتى ئۆتتى، قايتا ئەۋەتىڭ");
        if (!s.purpose.equals(purpose) && !(purpose.equals("login") && s.purpose.isEmpty())) throw ApiError.bad("دەلىللەش كودى خاتا");
        if (!s.code.equals(code)) {
            if (++s.tries >= 5) sms.remove(phone);
            throw ApiError.bad("دەلىللەش كودى خاتا");
        }
        sms.remove(phone);
    }

    Object smsLogin(Req r) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) throw ApiError.bad("تېلېفون نومۇرى خاتا");
        checkCode(phone, r.str("code"), "login");
        Member m = byPhone(phone);
        boolean fresh = m == null;
        if (fresh) {
            m = create(0);
            m.phone = phone;
            m.nickname = "ئەزا" + phone.substring(phone.length() - 4);
            welcome(m);
        }
        Map<String, Object> t = issue(m);
        t.put("is_new", fresh);
        return t;
    }

    Object passwordLogin(Req r) {
        Member m = byPhone(r.str("phone"));
        if (m == null || m.password == null || !m.password.equals(r.str("password")))
            throw ApiError.unauthorized("تېلېفون نومۇرى ياكى پارول خاتا");
        return issue(m);
    }

    Object wechatLogin(Req r) {
        String openId = openId(r);
        Member m = members.values().stream().filter(x -> !x.deleted && openId.equals(x.wechat)).findFirst().orElse(null);
        boolean fresh = m == null;
        if (fresh) {
            m = create(0);
            m.wechat = openId;
            m.wechatNick = "WeChat " + openId.substring(Math.max(0, openId.length() - 4));
            m.nickname = m.wechatNick;
            welcome(m);
        }
        Map<String, Object> t = issue(m);
        t.put("is_new", fresh);
        return t;
    }

    /** The stand-in WeChat: the authorization code itself names the WeChat account. */
    private static String openId(Req r) {
        String code = r.str("code");
        if (code.isEmpty()) throw ApiError.bad("code is required");
        return "wx-" + code;
    }

    Object wechatBind(Req r) {
        Member me = require(r);
        String openId = openId(r);
        Member other = members.values().stream().filter(x -> !x.deleted && openId.equals(x.wechat)).findFirst().orElse(null);
        if (other != null && other != me) throw ApiError.conflict("بۇ ئۈندىدار باشقا ھېساباتقا باغلانغان");
        me.wechat = openId;
        me.wechatNick = "WeChat " + openId.substring(Math.max(0, openId.length() - 4));
        return Json.map("bound", true, "nickname", me.wechatNick);
    }

    Object refresh(Req r) {
        Session s = byRefresh.get(r.str("refresh_token"));
        if (s == null || s.revoked || s.refreshExp <= StubServer.now()) throw ApiError.unauthorized("قايتا كىرىڭ");
        Member m = members.get(s.member);
        if (m == null || m.deleted) throw ApiError.unauthorized("قايتا كىرىڭ");
        s.revoked = true; // the old refresh token and its access token stop working
        return issue(m);
    }

    Object logout(Req r) {
        require(r);
        Session s = byAccess.get(r.token);
        if (s != null) s.revoked = true;
        return null;
    }

    Map<String, Object> me(Member m) {
        String masked = m.phone.length() >= 7 ? m.phone.substring(0, 3) + "****" + m.phone.substring(m.phone.length() - 4) : m.phone;
        return Json.map("id", String.valueOf(m.id), "nickname", m.nickname, "username", m.nickname, "avatar_url", m.avatar,
                "phone_masked", masked, "phone_bound", !m.phone.isEmpty(), "vip_active", m.vipActive(),
                "end_vip_time", m.vipActive() ? m.vipEnd : 0, "wechat_bound", m.wechat != null,
                "wechat_nickname", m.wechatNick == null ? "" : m.wechatNick, "invite_code", m.inviteCode,
                "is_agent", m.agent, "created_at", m.createdAt);
    }

    // ---- profile changes ----

    /** Daily check-in: a 7-card week of points; a missed day starts the week again. */
    static final int[] CHECKIN_POINTS = {10, 10, 20, 20, 30, 30, 50};

    Object checkIn(Req r) {
        Member m = require(r);
        long today = Math.floorDiv(StubServer.now(), 86_400_000L);
        if (m.lastCheckDay < today - 1) m.streak = 0;
        boolean checked = m.lastCheckDay == today;
        if (r.method.equals("POST")) {
            int index = (int) r.num("index", -1);
            if (!checked) {
                if (index != m.streak % 7) throw ApiError.bad("بۈگۈنكى كارتا ئەمەس");
                m.points += CHECKIN_POINTS[index];
                m.streak++;
                m.lastCheckDay = today;
                checked = true;
            }
        }
        int todayIndex = checked ? (m.streak - 1) % 7 : m.streak % 7;
        int weekStart = checked ? m.streak - 1 - todayIndex : m.streak - todayIndex;
        List<Object> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) days.add(Json.map("index", i, "points", CHECKIN_POINTS[i], "claimed", weekStart + i < m.streak));
        return Json.map("points", m.points, "daily_points", CHECKIN_POINTS[todayIndex], "checked_today", checked,
                "today_index", todayIndex, "days", days);
    }

    /** Another member's public card (`public/users/<id>`). */
    Object publicUser(Req r) {
        Member m = members.get(Long.parseLong(r.params.get(0)));
        if (m == null || m.deleted) throw ApiError.notFound("ئىشلەتكۈچى تېپىلمىدى");
        return Json.map("id", m.id, "nickname", m.nickname, "avatar_url", m.avatar);
    }

    Object changeName(Req r) {
        Member m = require(r);
        String name = r.str("nickname").isEmpty() ? r.str("name") : r.str("nickname");
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 20) throw ApiError.bad("ئىسىم 1-20 ھەرپ بولسۇن");
        m.nickname = name;
        return me(m);
    }

    Object changeAvatar(Req r, Map<String, byte[]> uploads) {
        Member m = require(r);
        Req.Part file = r.files.stream().filter(p -> p.name.equals("file")).findFirst()
                .orElseThrow(() -> ApiError.bad("file is required"));
        if (file.bytes.length == 0 || file.bytes.length > 5 * 1024 * 1024) throw ApiError.bad("رەسىم چوڭلۇقى خاتا");
        String path = "/uploads/avatar-" + m.id + "-" + (uploadSeq++) + ".jpg";
        uploads.put(path, file.bytes);
        m.avatar = "https://cc.host.example" + path;
        return me(m);
    }

    Object bindPhone(Req r) {
        Member m = require(r);
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) throw ApiError.bad("تېلېفون نومۇرى خاتا");
        Member other = byPhone(phone);
        if (other != null && other != m) throw ApiError.conflict("بۇ نومۇر باشقا ھېساباتقا باغلانغان");
        checkCode(phone, r.str("code"), "bind_phone");
        m.phone = phone;
        return me(m).get("phone_masked");
    }

    Object deleteAccount(Req r) {
        Member m = require(r);
        if (!"DELETE".equals(r.str("confirm"))) throw ApiError.bad("confirm must be DELETE");
        m.deleted = true;
        m.phone = "";
        m.wechat = null;
        revokeAll(m.id);
        return Json.map("deleted", true);
    }

    // ---- favourites, likes, history ----

    long likeCount(long movie) {
        Catalog.Movie mv = catalog.movies.get(movie);
        return (mv == null ? 0 : mv.views / 500) + members.values().stream().filter(m -> m.likes.contains(movie)).count();
    }

    long favoriteCount(long movie) {
        Catalog.Movie mv = catalog.movies.get(movie);
        return (mv == null ? 0 : mv.views / 2000) + members.values().stream().filter(m -> m.favorites.containsKey(movie)).count();
    }

    private static boolean wanted(Req r, boolean current) {
        return r.has("value") ? Json.bool(r.str("value")) : !current;
    }

    Object toggleFavorite(Req r) {
        Member m = require(r);
        Catalog.Movie mv = catalog.movie(r.str("movie_id"), false);
        if (wanted(r, m.favorites.containsKey(mv.id))) m.favorites.put(mv.id, StubServer.now());
        else m.favorites.remove(mv.id);
        return Json.map("favorite", m.favorites.containsKey(mv.id), "favorite_count", favoriteCount(mv.id));
    }

    Object toggleLike(Req r) {
        Member m = require(r);
        Catalog.Movie mv = catalog.movie(r.str("movie_id"), false);
        if (wanted(r, m.likes.contains(mv.id))) m.likes.add(mv.id); else m.likes.remove(mv.id);
        return Json.map("liked", m.likes.contains(mv.id), "like_count", likeCount(mv.id));
    }

    Object favorites(Req r) {
        Member m = require(r);
        List<Object> out = new ArrayList<>();
        m.favorites.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(e -> {
            Catalog.Movie mv = catalog.movies.get(e.getKey());
            if (mv != null && (!r.youth() || mv.youth)) {
                Map<String, Object> c = catalog.card(mv, m);
                c.put("favorited_at", e.getValue() / 1000);
                out.add(c);
            }
        });
        return out;
    }

    Object history(Req r) {
        Member m = require(r);
        List<Map<String, Object>> rows = new ArrayList<>(m.history.values());
        rows.sort((a, b) -> Long.compare(Json.num(b.get("updated_at"), 0), Json.num(a.get("updated_at"), 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> h : rows) {
            Catalog.Movie mv = catalog.movies.get(Json.num(h.get("movie_id"), 0));
            if (mv == null || (r.youth() && !mv.youth)) continue;
            Map<String, Object> row = new LinkedHashMap<>(h);
            row.put("title", mv.title);
            row.put("image", mv.image());
            row.put("type", mv.type);
            out.add(row);
        }
        return out;
    }

    Object progress(Req r) {
        Member m = require(r);
        Catalog.Movie mv = catalog.movie(r.str("movie_id"), false);
        Catalog.Episode e = mv.episode(r.num("episode_id", -1));
        if (e == null) throw ApiError.notFound("episode not found");
        long seconds = r.num("seconds", -1);
        if (seconds < 0 || seconds > 864000) throw ApiError.bad("seconds out of range");
        Map<String, Object> h = Json.map("movie_id", String.valueOf(mv.id), "episode_id", String.valueOf(e.id),
                "episode", String.valueOf(e.number), "seconds", seconds, "updated_at", StubServer.now() / 1000);
        String key = mv.id + ":" + e.id;
        m.history.remove(key);
        m.history.put(key, h);
        return Json.map("saved", true, "seconds", seconds);
    }

    // ---- notices ----

    private void welcome(Member m) {
        notify(m, "خۇش كەلدىڭىز!", "Nikap غا خۇش كەلدىڭىز. ياخشى كۆرۈشلەرنى تىلەيمىز.", "", "");
    }

    void notify(Member m, String title, String content, String linkType, String linkValue) {
        m.notices.add(Json.map("id", nextNotice++, "title", title, "content", content, "link_type", linkType,
                "link_value", linkValue, "created_at", StubServer.now() / 1000));
    }

    private List<Map<String, Object>> noticesOf(Member m) {
        List<Map<String, Object>> all = new ArrayList<>();
        long now = StubServer.now() / 1000;
        for (Object o : Json.list(catalog.site.get("notices"))) {
            Map<String, Object> n = new LinkedHashMap<>(Json.obj(o));
            long at = Math.max(m.createdAt - 86400L * 30, now - Json.num(n.remove("days_ago"), 0) * 86400);
            n.put("created_at", at);
            all.add(n);
        }
        all.addAll(m.notices);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : all) {
            Map<String, Object> v = new LinkedHashMap<>(n);
            v.put("read", m.readNotices.contains(Json.num(n.get("id"), 0)));
            out.add(v);
        }
        out.sort((a, b) -> Long.compare(Json.num(b.get("created_at"), 0), Json.num(a.get("created_at"), 0)));
        return out;
    }

    private long unread(Member m) {
        return noticesOf(m).stream().filter(n -> !Json.bool(n.get("read"))).count();
    }

    Object notices(Req r) {
        Member m = require(r);
        Map<String, Object> p = Catalog.page(noticesOf(m), r.page(), r.pageSize(20));
        p.put("unread", unread(m));
        return p;
    }

    Object readNotices(Req r) {
        Member m = require(r);
        List<Map<String, Object>> all = noticesOf(m);
        if (r.has("id")) {
            long id = r.num("id", 0);
            if (all.stream().noneMatch(n -> Json.num(n.get("id"), 0) == id)) throw ApiError.notFound("notice not found");
            m.readNotices.add(id);
        } else for (Map<String, Object> n : all) m.readNotices.add(Json.num(n.get("id"), 0));
        return Json.map("unread", unread(m));
    }

    // ---- invite and agent ----

    Object invite(Req r) {
        Member m = require(r);
        Member inviter = m.inviterId == null ? null : members.get(m.inviterId);
        long invited = members.values().stream().filter(x -> Long.valueOf(m.id).equals(x.inviterId)).count();
        return Json.map("code", m.inviteCode, "link", "https://invite.app.example/i/" + m.inviteCode + "?t=" + StubServer.now() / 1000,
                "bound", inviter != null, "inviter", inviter == null ? null : Json.map("id", String.valueOf(inviter.id), "name", inviter.nickname),
                "invited_count", invited);
    }

    Member byCode(String code) {
        return members.values().stream().filter(x -> !x.deleted && x.inviteCode.equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    Object bindInvite(Req r) {
        Member m = require(r);
        Member inviter = byCode(r.str("code"));
        if (inviter == null) throw ApiError.bad("تەكلىپ كودى خاتا");
        if (inviter == m) throw ApiError.bad("ئۆزىڭىزنىڭ كودىنى باغلىغىلى بولمايدۇ");
        if (m.inviterId != null) throw ApiError.conflict("تەكلىپ قىلغۇچى ئاللىقاچان باغلانغان");
        for (Long up = inviter.inviterId; up != null; up = members.get(up) == null ? null : members.get(up).inviterId)
            if (up == m.id) throw ApiError.bad("ئايلانما باغلاش بولمايدۇ");
        m.inviterId = inviter.id;
        inviter.agent = true;
        notify(inviter, "يېڭى دوست", m.nickname + " سىزنىڭ تەكلىپىڭىز بىلەن قوشۇلدى.", "", "");
        return invite(r);
    }

    /** public/invite/claim: a code from the clipboard text, else a recorded link visit of the same device shape. */
    Object claim(Req r) {
        Matcher mt = Pattern.compile("invite\\.app\\.example/i/([A-Za-z0-9]{1,10})\\?t=(\\d+)").matcher(r.str("clipboard"));
        long now = StubServer.now() / 1000;
        if (mt.find() && byCode(mt.group(1)) != null && now - Long.parseLong(mt.group(2)) <= 7 * 86400)
            return Json.map("code", byCode(mt.group(1)).inviteCode, "source", "clipboard");
        String shape = r.str("model") + "|" + r.str("screen_w") + "|" + r.str("screen_h");
        for (int i = inviteVisits.size() - 1; i >= 0; i--) {
            String[] v = inviteVisits.get(i);
            if (v[1].equals(shape) && now - Long.parseLong(v[2]) <= 7 * 86400) {
                inviteVisits.remove(i);
                return Json.map("code", v[0], "source", "device");
            }
        }
        return Json.map("code", "", "source", "");
    }

    void recordInviteVisit(String code, String model, int w, int h) {
        inviteVisits.add(new String[]{code, model + "|" + w + "|" + h, String.valueOf(StubServer.now() / 1000)});
    }

    static String yuan(long fen) { return String.format(Locale.US, "%.2f", fen / 100.0); }

    Object agent(Req r) {
        Member m = require(r);
        if (!m.agent) throw ApiError.forbidden("ۋاكالەتچى ھوقۇقى يوق");
        long dayStart = Catalog.today().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        long today = m.commissions.stream().filter(c -> Json.num(c.get("credited_at"), 0) >= dayStart)
                .mapToLong(c -> Json.num(c.get("amount_fen"), 0)).sum();
        List<Object> refs = new ArrayList<>();
        for (Member x : members.values()) if (Long.valueOf(m.id).equals(x.inviterId))
            refs.add(Json.map("id", String.valueOf(x.id), "nickname", x.nickname, "joined_at", x.createdAt, "vip_active", x.vipActive()));
        return Json.map("balance", yuan(m.balanceFen), "today_earnings", yuan(today), "total_earnings", yuan(m.totalFen),
                "withdrawal_min", yuan(conf("withdrawal_min_fen", 1000)), "withdrawal_max", yuan(conf("withdrawal_max_fen", 500000)),
                "commission_percent", conf("agent_commission_percent", 20),
                "referrals", Json.map("count", refs.size(), "items", refs),
                "commissions", new ArrayList<>(m.commissions), "withdrawals", new ArrayList<>(m.withdrawals));
    }

    Object withdraw(Req r) {
        Member m = require(r);
        if (!m.agent) throw ApiError.forbidden("ۋاكالەتچى ھوقۇقى يوق");
        long min = conf("withdrawal_min_fen", 1000), max = conf("withdrawal_max_fen", 500000);
        if (m.balanceFen < min) throw ApiError.bad("قالدۇق سومما ئەڭ تۆۋەن نەقلەشتۈرۈش سوممىسى ¥" + yuan(min) + " دىن تۆۋەن");
        long amount = Math.min(m.balanceFen, max);
        m.balanceFen -= amount;
        m.withdrawals.add(0, Json.map("id", nextWithdrawal++, "amount", yuan(amount), "amount_fen", amount, "status", "0",
                "created_at", StubServer.now() / 1000));
        return agent(r);
    }

    // ---- orders (billing stand-in: orders stay pending) ----

    Object createOrder(Req r) {
        Member m = require(r);
        if (r.youth()) throw ApiError.forbidden("ياشلار ھالىتىدە سېتىۋېلىش چەكلەنگەن");
        String kind = r.str("kind"), product = r.str("product_id"), key = r.str("request_key"), channel = r.str("channel");
        if (key.isEmpty()) throw ApiError.bad("request_key is required");
        boolean known = Json.list(catalog.config().get("payment_methods")).stream()
                .anyMatch(p -> channel.equals(Json.str(Json.obj(p).get("channel"))) || channel.equals(Json.str(Json.obj(p).get("id"))));
        if (!known) throw ApiError.bad("unknown payment channel");
        for (Map<String, Object> o : orders.values())
            if (orderOwner.get(Json.str(o.get("order_no"))) == m.id && key.equals(o.get("request_key"))) return o;
        Map<String, Object> o = new LinkedHashMap<>();
        if (kind.equals("vip")) {
            Map<String, Object> plan = catalog.plan(Json.num(product, 0));
            o.putAll(Json.map("title", plan.get("title"), "amount_fen", Math.round(Json.dbl(plan.get("vips_nprice"), 0) * 100), "days", plan.get("days")));
        } else if (kind.equals("episode")) {
            long eid = Json.num(product, 0);
            Catalog.Movie mv = catalog.movies.get(eid / 1000);
            Catalog.Episode e = mv == null ? null : mv.episode(eid);
            if (e == null || !e.available) throw ApiError.notFound("episode not found");
            if (!e.access.equals("paid")) throw ApiError.bad("بۇ قىسىم سېتىلمايدۇ");
            if (m.purchased.contains(eid)) throw ApiError.conflict("بۇ قىسىم ئاللىقاچان سېتىۋېلىنغان");
            o.putAll(Json.map("title", mv.title + " " + e.number + "-قىسىم", "amount_fen", e.priceFen,
                    "movie_id", String.valueOf(mv.id), "episode_id", String.valueOf(eid), "episode", String.valueOf(e.number)));
        } else throw ApiError.bad("kind must be vip or episode");
        String no = "NK" + Catalog.today().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%05d", nextOrder++);
        o.put("order_no", no);
        o.put("number", no);
        o.put("kind", kind);
        o.put("product_id", product);
        o.put("request_key", key);
        o.put("channel", channel);
        o.put("amount", yuan(Json.num(o.get("amount_fen"), 0)));
        o.put("status", "pending");
        o.put("created_at", StubServer.now() / 1000);
        o.put("paid_at", null);
        o.put("retries", 0);
        o.put("payment", payment(no, channel));
        orders.put(no, o);
        orderOwner.put(no, m.id);
        return o;
    }

    /** The payment data in the shape each channel's client reads; every way leads to the unpaid order's page. */
    private Map<String, Object> payment(String no, String channel) {
        long now = StubServer.now();
        String page = "https://cc.host.example/pay/" + no + "?n=" + now;
        Map<String, Object> p;
        switch (channel) {
            case "wechat": // an app payment: the signed fields the WeChat SDK's PayReq takes
                // WeChat Pay hands out prepayid from its own order-creation call, but this stub
                // builds it itself from "wx", the order number and the millisecond clock modulo
                // 100000, so WeChat never knows the id.
                p = Json.map("type", "app", "partnerid", String.valueOf(conf("wechat_partner_id", 1900000109)),
                        "prepayid", "wx" + no + (now % 100000), "package", "Sign=WXPay",
                        "noncestr", Long.toHexString(random.nextLong()), "timestamp", String.valueOf(now / 1000));
                StringBuilder signed = new StringBuilder();
                new java.util.TreeMap<>(p).forEach((k, v) -> signed.append(k).append('=').append(v).append('&'));
                // WeChat Pay's v2 sign is the uppercase MD5 of the key-sorted name=value pairs
                // with "key=" and the merchant's API key added at the end; this stub adds the
                // order number there instead, so only this stub, not WeChat, can check the sign.
                p.put("sign", md5(signed.append("key=").append(no).toString()));
                break;
            case "alipay": // the Alipay app's cashier, opened by a deep link
                p = Json.map("type", "app", "app_url", "alipays://platformapi/startapp?appId=20000067&url="
                        + java.net.URLEncoder.encode(page, java.nio.charset.StandardCharsets.UTF_8));
                break;
            case "h5":
                p = Json.map("type", "h5", "redirect_url", page);
                break;
            default:
                p = Json.map("type", "qr", "code_url", page);
        }
        p.put("expires_at", now / 1000 + 900);
        return p;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> ownOrder(Req r, Member m) {
        Map<String, Object> o = orders.get(r.params.get(0));
        if (o == null || orderOwner.get(r.params.get(0)) != m.id) throw ApiError.notFound("order not found");
        return o;
    }

    Object retryOrder(Req r) {
        Member m = require(r);
        Map<String, Object> o = ownOrder(r, m);
        if ("paid".equals(o.get("status"))) throw ApiError.conflict("زاكاز ئاللىقاچان تۆلەندى");
        o.put("payment", payment(Json.str(o.get("order_no")), Json.str(o.get("channel"))));
        o.put("retries", Json.num(o.get("retries"), 0) + 1);
        return o;
    }

    Object order(Req r) { return ownOrder(r, require(r)); }

    Object myOrders(Req r) {
        Member m = require(r);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) if (orderOwner.get(Json.str(o.get("order_no"))) == m.id) list.add(0, o);
        return Json.map("orders", list, "only", List.of());
    }

    long orderOwnerOf(String no) { Long owner = orderOwner.get(no); return owner == null ? -1 : owner; }

    boolean purchased(Member m, long episode) { return m.purchased.contains(episode); }

    /** Test-only: the billing stand-in never does this by itself. */
    boolean markOrderPaid(String no) {
        Map<String, Object> o = orders.get(no);
        if (o == null || "paid".equals(o.get("status"))) return false;
        Member m = members.get(orderOwner.get(no));
        o.put("status", "paid");
        o.put("paid_at", StubServer.now() / 1000);
        if ("vip".equals(o.get("kind"))) grantVip(m, Json.num(o.get("days"), 0));
        else m.purchased.add(Json.num(o.get("episode_id"), 0));
        notify(m, "تۆلەم تاماملاندى", Json.str(o.get("title")) + " ¥" + o.get("amount"), "", "");
        Member inviter = m.inviterId == null ? null : members.get(m.inviterId);
        if (inviter != null && inviter.agent && !inviter.deleted) {
            long fen = Json.num(o.get("amount_fen"), 0) * conf("agent_commission_percent", 20) / 100;
            inviter.balanceFen += fen;
            inviter.totalFen += fen;
            inviter.commissions.add(0, Json.map("kind", o.get("kind"), "order_no", no, "order_amount_fen", o.get("amount_fen"),
                    "amount", yuan(fen), "amount_fen", fen, "credited_at", StubServer.now() / 1000, "from", m.nickname));
        }
        return true;
    }

    void grantVip(Member m, long days) {
        long now = StubServer.now() / 1000;
        m.vipEnd = Math.max(m.vipEnd, now) + days * 86400;
    }
}
