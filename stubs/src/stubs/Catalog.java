// Replaces: the movie catalogue of cc.movies.example (/v5/catalog/*, /v5/index/*, /v5/search/index,
// /h5api/content/hotSearch) and of gazir-api.example (/v5/catalog/detail, /v5/catalog/list,
// /v5/vip/index, /api/v1/public/banners|ads|config|artists), computed from stubs/data/*.json,
// plus the play authorization rules (free / VIP / paid episodes, previews, play passes).
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Catalog {
    static final class Episode {
        long id; int number; boolean available; String access = "free";
        int preview; double winStart = -1, winEnd = -1; long priceFen;
    }

    static final class Movie {
        long id, seasonOf; int type; String lang, title, titleZh, titleEn, region, summary;
        List<String> genres = new ArrayList<>(), tags = new ArrayList<>();
        List<Long> actors = new ArrayList<>();
        int year, updatedDaysAgo, total; double score; long views; boolean vip, youth;
        final List<Episode> episodes = new ArrayList<>();

        int released() { return (int) episodes.stream().filter(e -> e.available).count(); }
        boolean freeSome() { return episodes.stream().anyMatch(e -> e.available && e.access.equals("free")); }
        Episode episode(long id) { return episodes.stream().filter(e -> e.id == id).findFirst().orElse(null); }
        String image() { return "/posters/" + id + ".png"; }
        LocalDate updated() { return today().minusDays(updatedDaysAgo); }
    }

    final Map<Long, Movie> movies = new LinkedHashMap<>();
    List<String> langs, genres, regions;
    List<Long> hero = new ArrayList<>();
    final Map<Long, Map<String, Object>> actors = new LinkedHashMap<>();
    final List<Map<String, Object>> collections = new ArrayList<>();
    Map<String, Object> site;
    /** Play passes handed out by authorize: pass -> {movie, episode, expiry ms}. */
    private final Map<String, long[]> passes = new java.util.concurrent.ConcurrentHashMap<>();

    static LocalDate today() {
        return java.time.Instant.ofEpochMilli(StubServer.now()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    void load(Path dir) throws Exception {
        Map<String, Object> cat = Json.obj(Json.parse(Files.readString(dir.resolve("catalog.json"))));
        Map<String, Object> people = Json.obj(Json.parse(Files.readString(dir.resolve("people.json"))));
        site = Json.obj(Json.parse(Files.readString(dir.resolve("site.json"))));
        langs = strings(cat.get("langs"));
        genres = strings(cat.get("genres"));
        regions = strings(cat.get("regions"));
        for (Object h : Json.list(cat.get("hero"))) hero.add(Json.num(h, 0));
        for (Object o : Json.list(cat.get("movies"))) {
            Map<String, Object> j = Json.obj(o);
            Movie m = new Movie();
            m.id = Json.num(j.get("id"), 0);
            m.type = (int) Json.num(j.get("type"), 1);
            m.lang = Json.str(j.get("mov_lang"));
            m.title = Json.str(j.get("title"));
            m.titleZh = Json.str(j.get("title_zh"));
            m.titleEn = Json.str(j.get("title_en"));
            m.region = Json.str(j.get("region"));
            m.summary = Json.str(j.get("summary"));
            m.genres = strings(j.get("genres"));
            m.tags = strings(j.get("tags"));
            for (Object a : Json.list(j.get("actors"))) m.actors.add(Json.num(a, 0));
            m.year = (int) Json.num(j.get("year"), 0);
            m.updatedDaysAgo = (int) Json.num(j.get("updated_days_ago"), 30);
            m.score = Json.dbl(j.get("score"), 0);
            m.views = Json.num(j.get("views"), 0);
            m.vip = Json.bool(j.get("is_vip"));
            m.youth = Json.bool(j.get("youth"));
            m.seasonOf = Json.num(j.get("season_of"), 0);
            Map<String, Object> e = Json.obj(j.get("episodes"));
            int released = (int) Json.num(e.get("released"), 1);
            int upcoming = (int) Json.num(e.get("upcoming"), 0);
            int free = (int) Json.num(e.get("free"), released);
            m.total = (int) Math.max(released + upcoming, Json.num(e.get("total"), released));
            Map<String, Object> windows = Json.obj(e.get("windows"));
            for (int n = 1; n <= released + upcoming; n++) {
                Episode ep = new Episode();
                ep.id = m.id * 1000 + n;
                ep.number = n;
                ep.available = n <= released;
                ep.access = n <= free ? "free" : Json.str(e.getOrDefault("locked", "vip"));
                ep.preview = (int) Json.num(e.get("preview"), 0);
                ep.priceFen = Json.num(e.get("price_fen"), 0);
                List<Object> w = Json.list(windows.get(String.valueOf(n)));
                if (w.size() == 2) { ep.winStart = Json.dbl(w.get(0), -1); ep.winEnd = Json.dbl(w.get(1), -1); }
                m.episodes.add(ep);
            }
            movies.put(m.id, m);
        }
        for (Object o : Json.list(people.get("actors"))) {
            Map<String, Object> a = Json.obj(o);
            actors.put(Json.num(a.get("id"), 0), a);
        }
        for (Object o : Json.list(people.get("collections"))) collections.add(Json.obj(o));
    }

    static List<String> strings(Object v) {
        return Json.list(v).stream().map(Json::str).collect(Collectors.toList());
    }

    Map<String, Object> server() { return Json.obj(site.get("server")); }

    Movie movie(long id, boolean youth) {
        Movie m = movies.get(id);
        if (m == null || (youth && !m.youth)) throw ApiError.notFound("كىنو تېپىلمىدى");
        return m;
    }

    Movie movie(String id, boolean youth) {
        try { return movie(Long.parseLong(id.trim()), youth); } catch (NumberFormatException e) { throw ApiError.notFound("movie not found"); }
    }

    List<Movie> visible(boolean youth) {
        return movies.values().stream().filter(m -> !youth || m.youth).collect(Collectors.toList());
    }

    // ---- JSON views ----

    /** The movie object of every list (fields read by the app's Movie.from and HotItem.from). */
    Map<String, Object> card(Movie m, Members.Member who) {
        Map<String, Object> c = Json.map(
                "id", m.id, "title", m.title, "mov_title", m.title, "title_zh", m.titleZh, "title_en", m.titleEn,
                "image", m.image(), "score", String.format(Locale.US, "%.1f", m.score),
                "subtitle", subtitle(m), "is_vip", m.vip ? 1 : 0, "type", m.type,
                "major_category", m.genres.isEmpty() ? "" : m.genres.get(0), "summary", m.summary,
                "episode_count", m.released(), "episode_total", m.total,
                "mov_lang", m.lang, "mov_cate", String.join(",", m.genres), "year", m.year, "region", m.region,
                "cid", m.genres.isEmpty() ? "" : m.genres.get(0), "yilID", String.valueOf(m.year), "rayonid", m.region,
                "view_count", m.views, "tags", m.tags);
        if (who != null) {
            String resume = who.resumeEpisode(m.id);
            if (resume != null) c.put("resume_episode_id", resume);
        }
        return c;
    }

    String subtitle(Movie m) {
        String g = m.genres.isEmpty() ? "" : m.genres.get(0);
        return m.year + " · " + m.region + (g.isEmpty() ? "" : " · " + g);
    }

    List<Object> cards(List<Movie> list, Members.Member who) {
        List<Object> out = new ArrayList<>();
        for (Movie m : list) out.add(card(m, who));
        return out;
    }

    /** A page of rows plus the two pagination shapes the app reads. */
    static Map<String, Object> page(List<?> rows, int page, int size) {
        int from = Math.min(rows.size(), (page - 1) * size);
        int to = Math.min(rows.size(), from + size);
        boolean more = to < rows.size();
        return Json.map("items", new ArrayList<>(rows.subList(from, to)),
                "pagination", Json.map("page", page, "page_size", size, "total", rows.size(), "has_more", more),
                "page", page, "total", rows.size(), "has_more", more);
    }

    // ---- lists ----

    /** Filters of catalog/lists and friends: mov_lang, mov_cate, mov_year, mov_region, type, free, vip, actor, group, keyword. */
    List<Movie> filter(Req r) {
        Predicate<Movie> p = m -> true;
        String lang = r.str("mov_lang"), cate = r.str("mov_cate"), year = r.str("mov_year"), region = r.str("mov_region");
        if (!lang.isEmpty()) p = p.and(m -> m.lang.equals(lang) || (lang.equals("كارتون") && m.lang.equals("كارتۇن")));
        if (!cate.isEmpty()) p = p.and(m -> m.genres.contains(cate));
        if (!region.isEmpty()) p = p.and(m -> m.region.equals(region));
        if (!year.isEmpty()) {
            String[] span = year.split("-");
            long lo = Json.num(span[0], 0), hi = span.length > 1 ? Json.num(span[1], 9999) : lo;
            p = p.and(m -> m.year >= lo && m.year <= hi);
        }
        if (r.has("type") && !r.str("type").isEmpty()) { long t = r.num("type", -1); p = p.and(m -> m.type == t); }
        if (Json.bool(r.str("free"))) p = p.and(Movie::freeSome);
        if (Json.bool(r.str("vip"))) p = p.and(m -> m.vip);
        if (!r.str("is_vip").isEmpty()) { boolean v = Json.bool(r.str("is_vip")); p = p.and(m -> m.vip == v); }
        if (r.has("actor")) { long a = r.num("actor", 0); p = p.and(m -> m.actors.contains(a)); }
        if (r.has("group")) {
            List<Long> ids = collectionMovies(collection(r.num("group", 0)));
            p = p.and(m -> ids.contains(m.id));
        }
        String kw = r.str("keyword").isEmpty() ? r.str("q") : r.str("keyword");
        if (!kw.isEmpty()) p = p.and(m -> matches(m, kw));
        List<Movie> out = visible(r.youth()).stream().filter(p).collect(Collectors.toList());
        sort(out, r.str("sort"));
        return out;
    }

    static void sort(List<Movie> list, String sort) {
        Comparator<Movie> byViews = Comparator.comparingLong((Movie m) -> -m.views);
        switch (sort) {
            case "hot": list.sort(byViews); break;
            case "score": list.sort(Comparator.comparingDouble((Movie m) -> -m.score)); break;
            case "new": list.sort(Comparator.comparingInt((Movie m) -> -m.year).thenComparingLong(m -> -m.id)); break;
            default: list.sort(Comparator.comparingInt((Movie m) -> m.updatedDaysAgo).thenComparing(byViews));
        }
    }

    boolean matches(Movie m, String kw) {
        String k = kw.toLowerCase(Locale.ROOT);
        if ((m.title + "\n" + m.titleZh + "\n" + m.titleEn).toLowerCase(Locale.ROOT).contains(k)) return true;
        for (long a : m.actors) {
            Map<String, Object> actor = actors.get(a);
            if (actor != null && Json.str(actor.get("name")).toLowerCase(Locale.ROOT).contains(k)) return true;
        }
        return m.genres.contains(kw);
    }

    Map<String, Object> lists(Req r) {
        return page(cards(filter(r), r.member), r.page(), r.pageSize(20));
    }

    Map<String, Object> search(Req r) {
        String kw = r.str("keyword");
        if (kw.isEmpty()) throw ApiError.bad("keyword is required");
        List<Movie> found = visible(r.youth()).stream().filter(m -> matches(m, kw)).collect(Collectors.toList());
        sort(found, "hot");
        // Search answers in the flat shape: the page's rows under "data" beside has_more.
        Map<String, Object> p = page(cards(found, r.member), r.page(), r.pageSize(20));
        return Json.map("data", p.get("items"), "has_more", p.get("has_more"), "total", p.get("total"), "keyword", kw);
    }

    /** h5api/content/hotSearch: ranking by views within mov_lang or type. */
    Map<String, Object> hotSearch(Req r) {
        List<Movie> found = filter(r);
        sort(found, "hot");
        List<Object> rows = new ArrayList<>();
        int rank = 1;
        for (Movie m : found) { Map<String, Object> c = card(m, r.member); c.put("rank", rank++); rows.add(c); }
        return page(rows, r.page(), r.pageSize(9));
    }

    Map<String, Object> categories(Req r) {
        List<Object> g = new ArrayList<>(), l = new ArrayList<>(), y = new ArrayList<>(), rg = new ArrayList<>();
        for (int i = 0; i < genres.size(); i++) g.add(Json.map("id", i + 1, "cate_name", genres.get(i), "title", genres.get(i)));
        for (int i = 0; i < langs.size(); i++) l.add(Json.map("id", i + 1, "cate_name", langs.get(i), "title", langs.get(i)));
        visible(r.youth()).stream().map(m -> m.year).distinct().sorted(Comparator.reverseOrder())
                .forEach(v -> y.add(Json.map("title", String.valueOf(v), "value", String.valueOf(v))));
        for (String s : regions) rg.add(Json.map("title", s, "value", s));
        List<Object> sorts = List.of(Json.map("title", "يېڭىلانغان", "value", "updated"), Json.map("title", "قىزىق", "value", "hot"),
                Json.map("title", "نومۇر", "value", "score"), Json.map("title", "يېڭى", "value", "new"));
        return Json.map("genres", g, "langs", l, "years", y, "regions", rg, "sorts", sorts);
    }

    /** v5/index/home: categories, hero, sections and trailer banners. */
    Map<String, Object> home(Req r) {
        boolean youth = r.youth();
        List<Object> category = new ArrayList<>(), nav = new ArrayList<>();
        int order = 0;
        for (String lang : langs) {
            if (visible(youth).stream().noneMatch(m -> m.lang.equals(lang))) continue;
            category.add(Json.map("title", lang, "name", lang, "parameters", Json.map("mov_lang", lang)));
            nav.add(Json.map("id", ++order, "title", lang, "path", "/pages/lang/index", "sort_order", order));
        }
        nav.add(Json.map("id", ++order, "title", "ئەڭ يېڭى", "path", "/pages/new/index", "sort_order", order));
        nav.add(Json.map("id", ++order, "title", "بۈگۈن", "path", "/pages/update/index", "sort_order", order));
        List<Movie> heroes = hero.stream().map(movies::get).filter(m -> m != null && (!youth || m.youth)).collect(Collectors.toList());
        if (heroes.isEmpty()) heroes = top(visible(youth), "score", 3);
        List<Movie> all = visible(youth);
        List<Movie> longForm = all.stream().filter(m -> m.type != 2).collect(Collectors.toList());
        List<Object> trailers = new ArrayList<>();
        for (Movie m : heroes) trailers.add(Json.map("url", String.valueOf(m.id), "image", "/banners/hero-" + m.id + ".png",
                "title", m.title, "video_url", "/media/trailer/" + m.id + ".mp4"));
        return Json.map(
                "category", category, "nav", nav,
                "video", cards(heroes, r.member),
                "recommend", cards(top(longForm, "score", 8), r.member),
                "update", cards(all.stream().filter(m -> m.updatedDaysAgo <= 3).sorted(Comparator.comparingInt(m -> m.updatedDaysAgo)).limit(10).collect(Collectors.toList()), r.member),
                "kino", cards(top(byLang(all, "كىنو"), "updated", 6), r.member),
                "qisim", cards(top(byLang(all, "قىسىملىق"), "updated", 6), r.member),
                "karton", cards(top(byLang(all, "كارتۇن"), "updated", 6), r.member),
                "banner_video_status", !trailers.isEmpty(), "banner", trailers);
    }

    static List<Movie> byLang(List<Movie> all, String lang) {
        return all.stream().filter(m -> m.lang.equals(lang)).collect(Collectors.toList());
    }

    static List<Movie> top(List<Movie> list, String sort, int n) {
        List<Movie> copy = new ArrayList<>(list);
        sort(copy, sort);
        return copy.subList(0, Math.min(n, copy.size()));
    }

    /** v5/index/update: movies updated on `date` (yyyy-MM-dd, default today). */
    Map<String, Object> updates(Req r) {
        LocalDate day;
        try { day = r.str("date").isEmpty() ? today() : LocalDate.parse(r.str("date")); }
        catch (RuntimeException e) { throw ApiError.bad("date must be yyyy-MM-dd"); }
        List<Movie> hit = filter(r).stream().filter(m -> m.updated().equals(day)).collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Movie m : hit) {
            Map<String, Object> c = card(m, r.member);
            c.put("update_text", m.total > 1 ? m.released() + "-قىسىمغىچە يېڭىلاندى" : "يېڭى قوشۇلدى");
            c.put("updated_at", day.toString());
            rows.add(c);
        }
        Map<String, Object> out = page(rows, r.page(), r.pageSize(20));
        out.put("date", day.toString());
        return out;
    }

    Map<String, Object> newest(Req r) {
        List<Movie> list = filter(r);
        sort(list, "new");
        return page(cards(list, r.member), r.page(), r.pageSize(20));
    }

    /** v5/catalog/hot: the hot feed, ranked by views, with the curation fields of HotItem. */
    Map<String, Object> hot(Req r) {
        List<Movie> list = filter(r);
        sort(list, "hot");
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Movie m = list.get(i);
            Map<String, Object> c = card(m, r.member);
            Map<String, Object> coll = collections.stream().filter(k -> collectionMovies(k).contains(m.id)).findFirst().orElse(null);
            c.put("hot_id", "hot-" + m.id);
            c.put("aspect", m.type == 2 ? "9:16" : "16:9");
            c.put("hot_title", m.title);
            c.put("hot_summary", m.summary);
            c.put("tab", m.lang);
            c.put("slot", i < 3 ? "both" : (i < 6 ? "ranking" : "feed"));
            c.put("collection", coll == null ? "" : Json.str(coll.get("title")));
            c.put("collection_count", coll == null ? 0 : collectionMovies(coll).size());
            c.put("cover", "/covers/" + m.id + ".png");
            c.put("play_movie_id", String.valueOf(m.id));
            c.put("play_episode_id", "0");
            // A title with a trailer (the hero titles, as the home banner plays them) hands its clip out as is;
            // the others are played through the authorize path.
            if (hero.contains(m.id)) c.put("play_url", "/media/trailer/" + m.id + ".mp4");
            rows.add(c);
        }
        return page(rows, r.page(), r.pageSize(30));
    }

    Map<String, Object> collection(long id) {
        return collections.stream().filter(c -> Json.num(c.get("id"), 0) == id).findFirst()
                .orElseThrow(() -> ApiError.notFound("collection not found"));
    }

    static List<Long> collectionMovies(Map<String, Object> c) {
        return Json.list(c.get("movies")).stream().map(o -> Json.num(o, 0)).collect(Collectors.toList());
    }

    /** v5/index/groups: collections with their movies; home=1 keeps the home ones. */
    Map<String, Object> groups(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> c : collections) {
            if (Json.bool(r.str("home")) && !Json.bool(c.get("home"))) continue;
            List<Movie> ms = collectionMovies(c).stream().map(movies::get)
                    .filter(m -> m != null && (!r.youth() || m.youth)).collect(Collectors.toList());
            if (ms.isEmpty()) continue;
            rows.add(Json.map("id", c.get("id"), "title", c.get("title"), "image", "/collections/" + c.get("id") + ".png",
                    "genre", c.get("genre"), "tags", c.get("tags"), "movie_count", ms.size(), "movies", cards(ms, r.member)));
        }
        return page(rows, r.page(), r.pageSize(10));
    }

    /** public/artists: q (name), region, sex, home. */
    Map<String, Object> artists(Req r) {
        String q = r.str("q").toLowerCase(Locale.ROOT), region = r.str("region");
        long sex = r.str("sex").isEmpty() ? -1 : r.num("sex", -1);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : actors.values()) {
            if (!q.isEmpty() && !Json.str(a.get("name")).toLowerCase(Locale.ROOT).contains(q)) continue;
            if (!region.isEmpty() && !region.equals(Json.str(a.get("region")))) continue;
            if (sex >= 0 && Json.num(a.get("sex"), 0) != sex) continue;
            if (Json.bool(r.str("home")) && !Json.bool(a.get("home"))) continue;
            long id = Json.num(a.get("id"), 0);
            long works = movies.values().stream().filter(m -> m.actors.contains(id) && (!r.youth() || m.youth)).count();
            rows.add(Json.map("id", id, "name", a.get("name"), "avatar_url", "/avatars/" + id + ".png", "region", a.get("region"),
                    "description", a.get("description"), "sex", a.get("sex"), "works_count", works));
        }
        return page(rows, r.page(), r.pageSize(30));
    }

    /** public/artists/<id>/movies: the artist's card and their works, paged. */
    Map<String, Object> artistMovies(Req r) {
        long id = Long.parseLong(r.params.get(0));
        Map<String, Object> a = actors.get(id);
        if (a == null) throw ApiError.notFound("ئارتىس تېپىلمىدى");
        List<Movie> works = visible(r.youth()).stream().filter(m -> m.actors.contains(id)).collect(Collectors.toList());
        Map<String, Object> out = page(cards(works, r.member), r.page(), r.pageSize(21));
        out.put("artist", Json.map("id", id, "name", a.get("name"), "avatar_url", "/avatars/" + id + ".png", "region", a.get("region"),
                "description", a.get("description"), "sex", a.get("sex")));
        return out;
    }

    /** v5/catalog/detail: movie, episodes with the member's access, member flags and counts. */
    Map<String, Object> detail(Req r, Members members, Social social) {
        Movie m = movie(r.str("id"), r.youth());
        Members.Member who = r.member;
        Map<String, Object> video = card(m, who);
        List<Object> cast = new ArrayList<>();
        for (long a : m.actors) {
            Map<String, Object> actor = actors.get(a);
            if (actor != null) cast.add(Json.map("id", a, "name", actor.get("name"), "avatar_url", "/avatars/" + a + ".png"));
        }
        video.put("actors", cast);
        video.put("genres", m.genres);
        List<Object> eps = new ArrayList<>();
        for (Episode e : m.episodes) {
            Access a = access(m, e, who, members);
            eps.add(Json.map("id", String.valueOf(e.id), "episode", String.valueOf(e.number), "title", e.number + "-قىسىم",
                    "available", e.available, "can_play", e.available && a.full, "access_reason", a.reason,
                    "is_new", e.available && m.updatedDaysAgo <= 2 && e.number == m.released(),
                    "price_fen", e.access.equals("paid") ? e.priceFen : 0));
        }
        List<Movie> related = visible(r.youth()).stream().filter(o -> o.id != m.id && o.type == m.type
                && o.genres.stream().anyMatch(m.genres::contains)).collect(Collectors.toList());
        sort(related, "hot");
        // A series' seasons: its first title and those whose data names it in season_of, in catalogue order.
        long series = m.seasonOf > 0 ? m.seasonOf : m.id;
        List<Movie> seasons = visible(r.youth()).stream().filter(o -> o.id == series || o.seasonOf == series).collect(Collectors.toList());
        Map<String, Object> out = Json.map("video", video, "episodes", eps, "total_episodes", m.total,
                "like_count", members.likeCount(m.id), "favorite_count", members.favoriteCount(m.id),
                "share_count", m.views / 1000, "comment_count", social.commentCount(m.id),
                "related", cards(related.subList(0, Math.min(6, related.size())), who),
                "seasons", seasons.size() > 1 ? cards(seasons, who) : List.of());
        out.put("liked", who != null && who.likes.contains(m.id));
        out.put("favorite", who != null && who.favorites.containsKey(m.id));
        return out;
    }

    /** v5/catalog/list (the app's Account.cloud): moviesClass 1 = short dramas, shortTags, sort=hot, endTime bits. */
    Map<String, Object> cloudList(Req r) {
        long cls = r.num("moviesClass", 0);
        List<String> tags = r.str("shortTags").isEmpty() ? List.of() : List.of(r.str("shortTags").split(","));
        String end = r.str("endTime");
        List<Movie> list = visible(r.youth()).stream()
                .filter(m -> cls == 0 || (cls == 1) == (m.type == 2))
                .filter(m -> tags.isEmpty() || m.tags.stream().anyMatch(tags::contains))
                .filter(m -> end.isEmpty() || endMatches(m, end))
                .collect(Collectors.toList());
        sort(list, r.str("sort"));
        int size = (int) Math.min(100, Math.max(1, r.num("pageSize", r.num("page_size", 20))));
        Map<String, Object> p = page(cards(list, r.member), r.page(), size);
        return Json.map("list", p.get("items"), "total", list.size(), "page", r.page(), "pageSize", size, "has_more", p.get("has_more"));
    }

    /** endTime is a 3-character bit mask: last = finished, middle = still airing, first = not started. */
    static boolean endMatches(Movie m, String mask) {
        String bits = ("000" + mask).substring(mask.length());
        boolean finished = m.released() >= m.total, airing = m.released() > 0 && !finished, upcoming = m.released() == 0;
        return (bits.charAt(2) == '1' && finished) || (bits.charAt(1) == '1' && airing) || (bits.charAt(0) == '1' && upcoming);
    }

    // ---- site data ----

    Map<String, Object> config() {
        Map<String, Object> c = new LinkedHashMap<>(Json.obj(site.get("config")));
        c.put("server_time", StubServer.now() / 1000);
        return c;
    }

    List<Object> banners(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object o : Json.list(site.get("banners"))) {
            Map<String, Object> b = Json.obj(o);
            String content = Json.str(b.get("content"));
            if ("1".equals(Json.str(b.get("jump_type")))) {
                Movie m = movies.get(Json.num(content, 0));
                if (m == null || (r.youth() && !m.youth)) continue;
            }
            String ch = r.str("channel");
            if (!ch.isEmpty() && !ch.equals(Json.str(b.get("channel")))) continue;
            out.add(Json.map("id", b.get("id"), "channel", b.get("channel"), "content", content,
                    "image", "/banners/" + b.get("id") + ".png", "title", b.get("title"), "jump_type", Json.str(b.get("jump_type"))));
        }
        return out;
    }

    Map<String, Object> ads(Req r) {
        Map<String, Object> slots = new LinkedHashMap<>();
        Json.obj(site.get("ads")).forEach((slot, list) -> {
            List<Object> keep = new ArrayList<>();
            for (Object o : Json.list(list)) {
                Map<String, Object> ad = Json.obj(o);
                if ("movie".equals(Json.str(ad.get("link_type")))) {
                    Movie m = movies.get(Json.num(ad.get("link_value"), 0));
                    if (m == null || (r.youth() && !m.youth)) continue;
                }
                if (r.youth() && "vip".equals(Json.str(ad.get("link_type")))) continue;
                keep.add(ad);
            }
            slots.put(slot, keep);
        });
        return Json.map("ads", slots);
    }

    Map<String, Object> plan(long id) {
        for (Object o : Json.list(site.get("plans"))) if (Json.num(Json.obj(o).get("id"), 0) == id) return Json.obj(o);
        throw ApiError.bad("unknown membership plan");
    }

    Map<String, Object> vipIndex(Req r) {
        List<Object> plans = new ArrayList<>();
        for (Object o : Json.list(site.get("plans"))) {
            Map<String, Object> p = new LinkedHashMap<>(Json.obj(o));
            p.put("price", p.get("vips_nprice"));
            plans.add(p);
        }
        Members.Member who = r.member;
        return Json.map("vip", plans, "plans", plans, "rights", site.get("vip_rights"),
                "member", who == null ? null : Json.map("vip_active", who.vipActive(), "end_vip_time", who.vipEnd));
    }

    // ---- play ----

    static final class Access {
        final boolean full; final String reason; final boolean preview;
        Access(boolean full, String reason, boolean preview) { this.full = full; this.reason = reason; this.preview = preview; }
    }

    /** Who may play an episode: free for all, VIP for members with VIP, paid once bought. */
    Access access(Movie m, Episode e, Members.Member who, Members members) {
        if (e.access.equals("free")) return new Access(true, "free", false);
        boolean window = e.winStart >= 0 && e.winEnd > e.winStart;
        boolean preview = e.preview > 0 || window;
        if (who == null) return new Access(false, "login", preview);
        if (e.access.equals("vip")) return who.vipActive() ? new Access(true, "vip", false) : new Access(false, "vip", preview);
        if (members.purchased(who, e.id)) return new Access(true, "purchased", false);
        return new Access(false, "purchase", preview);
    }

    /** play/movies/{mid}/episodes/{eid}/authorize */
    Map<String, Object> authorize(Req r, Members members) {
        Movie m = movie(r.params.get(0), r.youth());
        Episode e;
        try { e = m.episode(Long.parseLong(r.params.get(1))); } catch (NumberFormatException x) { e = null; }
        if (e == null) throw ApiError.notFound("episode not found");
        if (!e.available) throw ApiError.forbidden("بۇ قىسىم تېخى چىقمىدى");
        Access a = access(m, e, r.member, members);
        if (!a.full && !a.preview) {
            if (r.member == null) throw ApiError.unauthorized("ئاۋۋال كىرىڭ");
            throw new ApiError(402, e.access.equals("vip") ? "بۇ قىسىمنى كۆرۈش ئۈچۈن ئەزا بولۇڭ" : "بۇ قىسىمنى سېتىۋېلىڭ");
        }
        long ttl = Json.num(server().get("play_pass_ttl_seconds"), 7200);
        long expiresSec = StubServer.now() / 1000 + ttl;
        String pass = newPass(m.id, e.id, expiresSec);
        Map<String, Object> out = Json.map("movie_id", String.valueOf(m.id), "episode_id", String.valueOf(e.id),
                "play_url", "https://cc.host.example/media/play/" + m.id + "/" + e.id + ".mp4",
                "delivery", "direct", "expires_at", expiresSec, "play_pass", pass,
                "can_play_full", a.full, "is_preview", !a.full, "requires_purchase", !a.full && e.access.equals("paid"),
                "access_reason", a.reason,
                "quality_tiers", Json.map("360", "open", "720", "vip", "1080", "vip"), "quality_bind", Json.map());
        if (!a.full) {
            out.put("free_preview_seconds", e.preview > 0 ? e.preview : (int) (e.winEnd - e.winStart));
            if (e.winStart >= 0 && e.winEnd > e.winStart) {
                out.put("preview_start_seconds", e.winStart);
                out.put("preview_end_seconds", e.winEnd);
            }
        }
        return out;
    }

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    private String newPass(long movie, long episode, long expiresSec) {
        try {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(salt);
            byte[] d = md.digest((movie + ":" + episode + ":" + expiresSec).getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            String pass = expiresSec + "." + hex;
            passes.put(pass, new long[]{movie, episode, expiresSec * 1000});
            return pass;
        } catch (Exception x) { throw new IllegalStateException(x); }
    }

    /** Whether a media request for /media/play/{movie}/{episode}.mp4 carries a valid pass. */
    boolean passValid(String pass, long movie, long episode) {
        long[] p = pass == null ? null : passes.get(pass.trim());
        return p != null && p[0] == movie && p[1] == episode && p[2] > StubServer.now();
    }
}
