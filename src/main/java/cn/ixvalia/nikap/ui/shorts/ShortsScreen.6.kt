package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.ServiceFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Charge les trois listes du catalogue en parallèle ; n'attend que la première. */
private suspend fun loadCatalog() {
    coroutineScope {
        val list = launch {
            // A failed request leaves this list's stored values untouched, and the other two loads
            // carry on.
            runCatching {
                Account.cloud("v5/catalog/list?moviesClass=1&adult=1&shortTags=ByTap%2CCollect&page=1&pageSize=40")
            }.getOrNull()?.let { m ->
                val list = JsonValue.list(m["list"])
                ShortsStore.storeMovies(list.map { Movie.from(it) })
                ShortsStore.storeInitialTotal(JsonValue.int(m["total"]))
            }
        }
        launch {
            runCatching {
                Account.cloud(
                    "v5/catalog/list?moviesClass=1&adult=1&sort=hot&endTime=001&page=1&pageSize=30",
                )
            }.getOrNull()?.let { m ->
                ShortsStore.storeMoviesTwo(JsonValue.list(m["list"]).map { Movie.from(it) })
                ShortsStore.storeInitialTotalTwo(JsonValue.int(m["total"]))
            }
        }
        launch {
            runCatching {
                Account.cloud(
                    "v5/catalog/list?moviesClass=1&adult=1&sort=hot&endTime=010&page=1&pageSize=30",
                )
            }.getOrNull()?.let { m ->
                ShortsStore.storeMoviesThree(JsonValue.list(m["list"]).map { Movie.from(it) })
                ShortsStore.storeInitialTotalThree(JsonValue.int(m["total"]))
            }
        }
        // coroutineScope still returns only after all three launches finish, so this join does not
        // make the function return any earlier.
        list.join()
    }
}

/** Bannières court-drama (channel=2, jump_type=1), sans doublon d'identifiant. */
private suspend fun loadBanners() {
    val m = Account.request("public/banners")
    val list = JsonValue.list(m)
    val seen = HashSet<String>()
    val items = list.mapNotNull { b ->
        val id = JsonValue.text(b["content"])
        val img = JsonValue.text(b["image"])
        if (JsonValue.text(b["channel"]) != "2") return@mapNotNull null
        if (JsonValue.text(b["jump_type"]) != "1") return@mapNotNull null
        // Ids that are not positive integers, and banners without an image, are dropped.
        if ((id.toIntOrNull() ?: 0) <= 0 || img.isEmpty()) return@mapNotNull null
        // When an id repeats, only its first banner is kept.
        if (!seen.add(id)) return@mapNotNull null
        MovieBanner(id, img, JsonValue.text(b["title"]))
    }
    ShortsStore.storeBanners(items)
}

/** Reprise du court regardé. Remonte les derniers événements de visionnage et
 *  ne retient que le premier portant un `movie_id` dont la fiche confirme
 *  `video.type == 2`. S'arrête au premier hit. Tant qu'aucun événement exploitable
 *  n'est trouvé, on reste prudent : une erreur réseau pendant le scan ne doit pas
 *  effacer un état de reprise déjà connu. */
private suspend fun loadResume() {
    if (!Account.isLoggedIn()) {
        ShortsStore.resume = null; return
    }
    // If the history cannot be read, the current resume state is left as it is.
    val history = runCatching { JsonValue.list(Account.request("member/history")) }.getOrNull()
        ?: return

    // Only the first event per movie counts, and at most 20 movies get a detail request.
    val candidates = history
        .mapNotNull { ev ->
            val mid = JsonValue.text(ev["movie_id"]).takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            val eid = JsonValue.text(ev["episode_id"])
            mid to eid
        }
        .distinctBy { it.first }
        .take(20)

    var hadNetworkError = false
    for ((mid, eid) in candidates) {
        var detail: Map<String, Any?>
        try {
            detail = JsonValue.obj(Account.request("v5/catalog/detail?id=$mid"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServiceFailure) {
            // Une fiche disparue est un fait fiable : l'événement suivant devient
            // alors la meilleure reprise disponible. Les autres échecs de l'API
            // ne justifient pas d'effacer un état déjà affiché.
            if (e.status != 404) hadNetworkError = true
            continue
        } catch (_: Exception) {
            hadNetworkError = true
            continue
        }
        val video = JsonValue.obj(detail["video"])
        // Movies whose type is not 2 are skipped without marking an error.
        if (JsonValue.int(video["type"]) != 2) continue
        val eps = JsonValue.list(detail["episodes"])
        val total = JsonValue.int(detail["total_episodes"]) ?: eps.size
        val ep = eps.firstOrNull { JsonValue.text(it["id"]) == eid }
        // If the episode is not in the list, order 1 is used.
        val order = ep?.let { JsonValue.int(it["episode"]) } ?: 1
        val mv = Movie.from(video).copy(episodeId = eid.ifEmpty { null })
        // Total is never below order; for example, order 5 with total 3 becomes 5 of 5.
        ShortsStore.resume = ShortResume(mv, order, total.coerceAtLeast(order))
        return
    }
    // No usable event means no resume target only after the history response is
    // known to be understood. Network or API uncertainty must not remove a
    // resume state that was already shown.
    if (!hadNetworkError) ShortsStore.resume = null
}
