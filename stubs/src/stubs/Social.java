// Replaces: the social side of gazir-api.example/api/v1 and comments.example/api/v1: movie comments
// (public lists and replies, posting as JSON or multipart with an image, likes, reports, deletes,
// my-comments, movie reports), watch-party rooms (member/watch/rooms/*, kept in memory) and the
// cast log and cast check (member/cast/check, play/cast, play/cast/end).
package stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Social {
    static final class Comment {
        long id, movieId, parentId, rootId, createdAt, baseLikes;
        String userId = "", nickname = "", avatar = "", content = "", image = "", reply = "", status = "1";
        boolean deleted;
        final Set<Long> likes = new HashSet<>();
        final List<String> reports = new ArrayList<>();
    }

    static final class Room {
        String code, episodeId;
        long hostId, movieId, stateTime, nextMessage = 1;
        double position, speed = 1;
        boolean playing, ended;
        int revision;
        final Map<Long, Long> members = new LinkedHashMap<>(); // member id -> last seen ms
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    private final Catalog catalog;
    private final Members members;
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final List<Map<String, Object>> movieReports = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> castEvents = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextComment = 1, uploadSeq = 1;

    Social(Catalog catalog, Members members) {
        this.catalog = catalog;
        this.members = members;
        long now = StubServer.now() / 1000;
        for (Object o : Json.list(catalog.site.get("comments"))) {
            Map<String, Object> j = Json.obj(o);
            Comment c = new Comment();
            c.id = Json.num(j.get("id"), 0);
            c.movieId = Json.num(j.get("movie_id"), 0);
            c.parentId = Json.num(j.get("parent_id"), 0);
            Comment parent = comments.get(c.parentId);
            c.rootId = parent == null ? 0 : (parent.rootId == 0 ? parent.id : parent.rootId);
            Map<String, Object> user = Json.obj(j.get("user"));
            c.userId = Json.str(user.get("id"));
            c.nickname = Json.str(user.get("nickname"));
            c.content = Json.str(j.get("content"));
            c.reply = Json.str(j.get("reply"));
            c.baseLikes = Json.num(j.get("like_count"), 0);
            c.createdAt = now - Json.num(j.get("hours_ago"), 1) * 3600;
            comments.put(c.id, c);
            nextComment = Math.max(nextComment, c.id + 1);
        }
    }

    // ---- comments ----

    private void commentsOpen() {
        if (!Json.bool(Json.obj(catalog.config().get("features")).getOrDefault("comment", true)))
            throw ApiError.forbidden("ئىنكاس ئىقتىدارى تاقالغان");
    }

    long commentCount(long movie) {
        return comments.values().stream().filter(c -> c.movieId == movie && !c.deleted && c.status.equals("1")).count();
    }

    private long replyCount(Comment c) {
        return comments.values().stream().filter(x -> x.rootId == c.id && !x.deleted).count();
    }

    Map<String, Object> view(Comment c, Members.Member who) {
        Comment parent = comments.get(c.parentId);
        return Json.map("id", c.id, "movie_id", String.valueOf(c.movieId), "content", c.content, "image", c.image, "reply", c.reply,
                "parent_id", String.valueOf(c.parentId), "root_id", String.valueOf(c.rootId),
                "user", Json.map("id", c.userId, "nickname", c.nickname, "avatar_url", c.avatar),
                "user_id", c.userId, "user_name", c.nickname, "user_avatar", c.avatar,
                "parent_nickname", parent == null ? "" : parent.nickname,
                "created_at", c.createdAt, "like_count", c.baseLikes + c.likes.size(),
                "liked", who != null && c.likes.contains(who.id), "reply_count", c.rootId == 0 ? replyCount(c) : 0,
                "status", c.status);
    }

    Object movieComments(Req r) {
        commentsOpen();
        Catalog.Movie m = catalog.movie(r.params.get(0), r.youth());
        List<Object> rows = comments.values().stream()
                .filter(c -> c.movieId == m.id && c.parentId == 0 && !c.deleted && c.status.equals("1"))
                .sorted((a, b) -> Long.compare(b.createdAt * 100000 + b.id, a.createdAt * 100000 + a.id))
                .map(c -> view(c, r.member)).collect(Collectors.toList());
        return Catalog.page(rows, r.page(), r.pageSize(20));
    }

    Object replies(Req r) {
        commentsOpen();
        Comment root = comments.get(r.id(0));
        if (root == null || root.deleted) throw ApiError.notFound("ئىنكاس تېپىلمىدى");
        List<Object> rows = comments.values().stream().filter(c -> c.rootId == root.id && !c.deleted)
                .sorted((a, b) -> Long.compare(a.id, b.id)).map(c -> view(c, r.member)).collect(Collectors.toList());
        return Catalog.page(rows, r.page(), r.pageSize(50));
    }

    Object post(Req r, Map<String, byte[]> uploads) {
        Members.Member me = members.require(r);
        commentsOpen();
        Catalog.Movie m = catalog.movie(r.str("movie_id"), r.youth());
        String content = r.str("content");
        Req.Part image = r.files.stream().filter(p -> p.name.equals("image")).findFirst().orElse(null);
        if (content.isEmpty() && image == null) throw ApiError.bad("ئىنكاس مەزمۇنى بوش");
        if (content.codePointCount(0, content.length()) > 1000) throw ApiError.bad("ئىنكاس 1000 ھەرپتىن ئاشمىسۇن");
        Comment c = new Comment();
        long parentId = r.num("parent_id", 0);
        if (parentId > 0) {
            Comment parent = comments.get(parentId);
            if (parent == null || parent.deleted || parent.movieId != m.id) throw ApiError.notFound("ئىنكاس تېپىلمىدى");
            c.parentId = parent.id;
            c.rootId = parent.rootId == 0 ? parent.id : parent.rootId;
            Members.Member author = members.members.get(Json.num(parent.userId, 0));
            if (author != null && author != me)
                members.notify(author, "يېڭى جاۋاب", me.nickname + ": " + content, "movie", String.valueOf(m.id));
        }
        c.id = nextComment++;
        c.movieId = m.id;
        c.userId = String.valueOf(me.id);
        c.nickname = me.nickname;
        c.avatar = me.avatar;
        c.content = content;
        c.createdAt = StubServer.now() / 1000;
        if (image != null) {
            if (image.bytes.length == 0 || image.bytes.length > 10 * 1024 * 1024) throw ApiError.bad("رەسىم چوڭلۇقى خاتا");
            String path = "/uploads/comment-" + c.id + "-" + (uploadSeq++) + ".jpg";
            uploads.put(path, image.bytes);
            c.image = "https://cc.host.example" + path;
        }
        comments.put(c.id, c);
        return Json.map("id", c.id, "status", c.status, "pending_review", false, "created_at", c.createdAt, "comment", view(c, me));
    }

    private Comment live(Req r) {
        Comment c = comments.get(r.id(0));
        if (c == null || c.deleted) throw ApiError.notFound("ئىنكاس تېپىلمىدى");
        return c;
    }

    Object like(Req r) {
        Members.Member me = members.require(r);
        Comment c = live(r);
        boolean want = r.has("value") ? Json.bool(r.str("value")) : !c.likes.contains(me.id);
        if (want) c.likes.add(me.id); else c.likes.remove(me.id);
        return Json.map("liked", c.likes.contains(me.id), "like_count", c.baseLikes + c.likes.size());
    }

    Object report(Req r) {
        Members.Member me = members.require(r);
        Comment c = live(r);
        String detail = r.str("detail").isEmpty() ? r.str("reason") : r.str("detail");
        if (detail.isEmpty()) throw ApiError.bad("سەۋەبىنى يېزىڭ");
        c.reports.add(me.id + ": " + detail);
        return Json.map("reported", true, "id", c.id);
    }

    Object delete(Req r) {
        Members.Member me = members.require(r);
        Comment c = live(r);
        if (!c.userId.equals(String.valueOf(me.id))) throw ApiError.forbidden("پەقەت ئۆزىڭىزنىڭ ئىنكاسىنى ئۆچۈرەلەيسىز");
        c.deleted = true;
        if (c.rootId == 0) comments.values().stream().filter(x -> x.rootId == c.id).forEach(x -> x.deleted = true);
        return Json.map("deleted", true, "id", c.id);
    }

    Object myComments(Req r) {
        Members.Member me = members.require(r);
        List<Object> rows = new ArrayList<>();
        comments.values().stream().filter(c -> !c.deleted && c.userId.equals(String.valueOf(me.id)))
                .sorted((a, b) -> Long.compare(b.id, a.id)).forEach(c -> {
                    Map<String, Object> v = view(c, me);
                    Catalog.Movie m = catalog.movies.get(c.movieId);
                    v.put("movie_title", m == null ? "" : m.title);
                    v.put("movie_zh_title", m == null ? "" : m.titleZh);
                    v.put("movie_poster", m == null ? "" : m.image());
                    v.put("reply_count", c.rootId == 0 ? replyCount(c) : 0);
                    rows.add(v);
                });
        return Catalog.page(rows, r.page(), r.pageSize(20));
    }

    Object reportMovie(Req r) {
        Members.Member me = members.require(r);
        Catalog.Movie m = catalog.movie(r.params.get(0), false);
        if (r.str("reason").isEmpty()) throw ApiError.bad("reason is required");
        if (r.files.size() > 3) throw ApiError.bad("ئەڭ كۆپ 3 رەسىم");
        movieReports.add(Json.map("member_id", me.id, "movie_id", m.id, "reason", r.str("reason"), "detail", r.str("detail"),
                "images", r.files.size(), "created_at", StubServer.now() / 1000));
        return Json.map("reported", true, "id", movieReports.size());
    }

    // ---- watch party ----

    private Map<String, Object> roomView(Room room, long after) {
        List<Object> ms = new ArrayList<>();
        for (long id : room.members.keySet()) {
            Members.Member m = members.members.get(id);
            if (m != null) ms.add(Json.map("id", String.valueOf(id), "nickname", m.nickname, "avatar", m.avatar, "host", id == room.hostId));
        }
        List<Object> msgs = room.messages.stream().filter(x -> Json.num(x.get("id"), 0) > after).collect(Collectors.toList());
        return Json.map("code", room.code, "host_id", String.valueOf(room.hostId), "movie_id", String.valueOf(room.movieId),
                "episode_id", room.episodeId, "position", room.position, "playing", room.playing, "speed", room.speed,
                "state_time", room.stateTime, "server_time", StubServer.now(), "revision", room.revision,
                "max_members", members.conf("watch_room_max_members", 6), "members", ms, "messages", msgs);
    }

    private void say(Room room, Members.Member m, String kind, String content) {
        room.messages.add(Json.map("id", room.nextMessage++, "member_id", String.valueOf(m.id), "nickname", m.nickname,
                "content", content, "kind", kind, "created_at", StubServer.now()));
        while (room.messages.size() > 500) room.messages.remove(0);
    }

    private void end(Room room, Members.Member by) {
        room.ended = true;
        say(room, by, "end", "");
    }

    Object createRoom(Req r) {
        Members.Member me = members.require(r);
        if (!me.vipActive()) throw ApiError.forbidden("بىللە كۆرۈش ئۆيى قۇرۇش ئۈچۈن ئەزا بولۇڭ");
        Catalog.Movie m = catalog.movie(r.str("movie_id"), r.youth());
        String episode = r.str("episode_id");
        if (!episode.isEmpty() && m.episode(Json.num(episode, -1)) == null) throw ApiError.notFound("episode not found");
        for (Room old : rooms.values()) if (!old.ended && old.hostId == me.id) end(old, me);
        Room room = new Room();
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            room.code = b.toString();
        } while (rooms.containsKey(room.code));
        room.hostId = me.id;
        room.movieId = m.id;
        room.episodeId = episode.isEmpty() ? String.valueOf(m.episodes.get(0).id) : episode;
        room.position = Math.max(0, Json.dbl(r.str("position"), 0));
        room.stateTime = StubServer.now();
        room.members.put(me.id, StubServer.now());
        rooms.put(room.code, room);
        say(room, me, "join", "");
        return roomView(room, 0);
    }

    private Room room(Req r, boolean member) {
        Room room = rooms.get(r.params.get(0).trim().toUpperCase());
        if (room == null) throw ApiError.notFound("ئۆي تېپىلمىدى");
        if (room.ended) throw new ApiError(410, "بىللە كۆرۈش ئاخىرلاشتى");
        prune(room);
        if (member && !room.members.containsKey(r.member.id)) throw ApiError.forbidden("سىز بۇ ئۆيدە ئەمەس");
        return room;
    }

    /** Guests who have not polled for 60 s leave; a host silent for 120 s ends the room. */
    private void prune(Room room) {
        long now = StubServer.now();
        for (Long id : new ArrayList<>(room.members.keySet())) {
            long idle = now - room.members.get(id);
            Members.Member m = members.members.get(id);
            if (id == room.hostId ? idle > 120_000 : idle > 60_000) {
                room.members.remove(id);
                if (m != null) { if (id == room.hostId) end(room, m); else say(room, m, "leave", ""); }
            }
        }
    }

    Object joinRoom(Req r) {
        Members.Member me = members.require(r);
        Room room = room(r, false);
        if (!room.members.containsKey(me.id)) {
            if (room.members.size() >= members.conf("watch_room_max_members", 6)) throw ApiError.forbidden("ئۆي تولدى");
            for (Room other : rooms.values()) if (other != room && !other.ended && other.members.remove(me.id) != null) {
                if (other.hostId == me.id) end(other, me); else say(other, me, "leave", "");
            }
            room.members.put(me.id, StubServer.now());
            say(room, me, "join", "");
        }
        room.members.put(me.id, StubServer.now());
        return roomView(room, 0);
    }

    Object leaveRoom(Req r) {
        Members.Member me = members.require(r);
        Room room = room(r, true);
        room.members.remove(me.id);
        if (me.id == room.hostId) end(room, me); else say(room, me, "leave", "");
        return Json.map("left", true, "code", room.code);
    }

    Object message(Req r) {
        members.require(r);
        Room room = room(r, true);
        String content = r.str("content");
        if (content.isEmpty() || content.codePointCount(0, content.length()) > 120) throw ApiError.bad("ئۇچۇر 1-120 ھەرپ بولسۇن");
        room.members.put(r.member.id, StubServer.now());
        say(room, r.member, "text", content);
        return roomView(room, r.num("after", 0));
    }

    Object poll(Req r) {
        members.require(r);
        Room room = room(r, true);
        room.members.put(r.member.id, StubServer.now());
        return roomView(room, r.num("after", 0));
    }

    Object sync(Req r) {
        members.require(r);
        Room room = room(r, true);
        if (room.hostId != r.member.id) throw ApiError.forbidden("پەقەت ئۆي ئىگىسى ماسلاشتۇرالايدۇ");
        if (!r.str("episode_id").isEmpty()) room.episodeId = r.str("episode_id");
        room.position = Math.max(0, Json.dbl(r.str("position"), room.position));
        if (r.has("playing")) room.playing = Json.bool(r.str("playing"));
        room.speed = Math.max(0.25, Math.min(4, Json.dbl(r.str("speed"), room.speed)));
        room.stateTime = StubServer.now();
        room.revision++;
        room.members.put(r.member.id, StubServer.now());
        return roomView(room, r.num("after", 0));
    }

    // ---- cast ----

    Object castCheck(Req r) {
        members.require(r);
        String brand = r.str("receiver_brand");
        boolean blocked = Catalog.strings(catalog.server().get("cast_blocked_brands")).stream().anyMatch(b -> b.equalsIgnoreCase(brand));
        if (blocked) return Json.map("allowed", false, "message", "بۇ قويغۇچقا تېلېۋىزوردا قويۇش چەكلەنگەن.");
        if (Json.bool(r.str("jailbroken"))) return Json.map("allowed", false, "message", "بۇ ئۈسكۈنىدە تېلېۋىزوردا قويۇش چەكلەنگەن.");
        return Json.map("allowed", true, "message", "");
    }

    Object castStart(Req r) {
        Members.Member me = members.require(r);
        String event = r.str("event_id");
        if (event.isEmpty()) throw ApiError.bad("event_id is required");
        Catalog.Movie m = catalog.movie(r.str("movie_id"), false);
        if (m.episode(r.num("episode_id", -1)) == null) throw ApiError.notFound("episode not found");
        Map<String, Object> e = new LinkedHashMap<>(r.body);
        e.put("member_id", me.id);
        e.put("started_at", StubServer.now() / 1000);
        castEvents.put(event, e);
        return Json.map("event_id", event, "recorded", true);
    }

    Object castEnd(Req r) {
        Members.Member me = members.require(r);
        Map<String, Object> e = castEvents.get(r.str("event_id"));
        if (e == null || Json.num(e.get("member_id"), 0) != me.id) throw ApiError.notFound("cast event not found");
        long seconds = r.num("seconds", -1);
        if (seconds < 0 || seconds > 86400) throw ApiError.bad("seconds out of range");
        e.put("seconds", seconds);
        e.put("ended_at", StubServer.now() / 1000);
        return Json.map("event_id", r.str("event_id"), "seconds", seconds);
    }
}
