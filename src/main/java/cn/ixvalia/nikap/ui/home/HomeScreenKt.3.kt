package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieBanner
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.MovieSection
import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun loadHome(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    categories: MutableState<List<Pair<String, String>>>,
    sections: MutableState<List<MovieSection>>,
    banners: MutableState<Map<Int, List<MovieBanner>>>,
    shortDramaFeed: MovieFeed,
    cartoonFeed: MovieFeed,
    cartoonCategory: String,
    shortGridFeed: MovieFeed
) {
    loading.value = true
    error.value = null
    try {
        // coroutineScope returns only after the three launched loads finish, so loading stays true
        // until then; a failure in any child cancels the others and is caught below.
        coroutineScope {
            // Banners load in parallel with the home request.
            val bannersDeferred = async { loadBanners() }
            val root = JsonValue.obj(MovieApi.request("index/home"))
            categories.value =
                JsonValue.list(root["category"]).mapNotNull { item ->
                    val name = JsonValue.text(item["title"] ?: item["name"])
                    val params = JsonValue.obj(item["parameters"] ?: item["params"])
                    val id = JsonValue.text(params["mov_lang"] ?: item["mov_lang"])
                    // Categories lacking a name or a mov_lang id are dropped.
                    if (name.isBlank() || id.isBlank()) null else name to id
                }
            val hero = JsonValue.movies(root["video"])
            val heroIds = hero.map { it.id }.toSet()
            val tabs = listOf(
                "recommend" to "تەۋسىيە كىنولار",
                "update" to tr("ئەڭ يېڭى"),
                "kino" to tr("كىنو"),
                "qisim" to tr("قىسىملىق"),
                "karton" to tr("كارتون")
            )
            // Movies already shown in the hero list are skipped, except in the "update" section
            sections.value =
                tabs.mapNotNull { (key, name) ->
                    JsonValue.movies(root[key])
                        .filter { key == "update" || it.id !in heroIds }
                        .takeIf { it.isNotEmpty() }
                        ?.let { MovieSection(key, name, it) }
                }
            // A null result keeps the previous banners.
            bannersDeferred.await()?.let { banners.value = it }
            launch { loadShortDrama(shortDramaFeed) }
            launch { loadCartoon(cartoonFeed, cartoonCategory) }
            launch { loadShortGrid(shortGridFeed) }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so a cancelled load ends the coroutine instead of
        // being shown as an error message.
        throw cancelled
    } catch (failed: Exception) {
        // Exception.message may be null, which leaves no error shown.
        error.value = failed.message
    } finally {
        loading.value = false
    }
}
