package cn.ixvalia.nikap.ui.shorts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

private fun showNotice(notice: MutableState<String?>, noticeVersion: MutableIntState, message: String) {
    notice.value = message
    // The version changes even when the message repeats, so each notice is a new state.
    noticeVersion.intValue = noticeVersion.intValue + 1
}

private fun cancelPlayback(job: MutableState<Job?>, playback: MutableState<ShortPlayback?>) {
    job.value?.cancel()
    job.value = null
    playback.value?.stop()
    playback.value = null
}

private suspend fun loadDetails(
    movie: Movie,
    loading: MutableState<Boolean>,
    episodes: MutableState<List<ShortEpisode>>,
    cover: MutableState<String?>,
    favorite: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likedKnown: MutableState<Boolean>,
    likeCount: MutableIntState,
    favoriteCount: MutableIntState,
    shareCount: MutableIntState,
    commentCount: MutableIntState,
    errorMessage: MutableState<String?>
) {
    val requestScope = Account.scope
    loading.value = true
    try {
        val detail = JsonValue.obj(
            Account.request("v5/catalog/detail?id=" + movie.id)
        )
        // Results are dropped when the account scope changed while the request was running.
        if (requestScope == Account.scope) {
            val seen = hashSetOf<String>()
            episodes.value = JsonValue.list(detail["episodes"])
                .map { ShortEpisode.from(it) }
                .filter { it.id.isNotEmpty() && seen.add(it.id) }
            val video = JsonValue.obj(detail["video"])
            cover.value = JsonValue.text(video["image"])
            favorite.value = Account.isLoggedIn() && JsonValue.bool(detail["favorite"])
            liked.value = Account.isLoggedIn() && JsonValue.bool(detail["liked"])
            // This records whether the "liked" key is present at all, even when logged out and
            // liked is forced false.
            likedKnown.value = detail["liked"] != null
            // Missing counts become 0, and negative ones are clamped, so -3 gives 0.
            likeCount.intValue = maxOf(0, JsonValue.int(detail["like_count"]) ?: 0)
            favoriteCount.intValue = maxOf(0, JsonValue.int(detail["favorite_count"]) ?: 0)
            shareCount.intValue = maxOf(0, JsonValue.int(detail["share_count"]) ?: 0)
            commentCount.intValue = maxOf(0, JsonValue.int(detail["comment_count"]) ?: 0)
            errorMessage.value = null
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so a cancelled load ends its coroutine instead of showing up as
        // an error message.
        throw exception
    } catch (exception: Exception) {
        if (requestScope == Account.scope) {
            errorMessage.value = exception.message ?: tr("ئۇچۇرلارنى يۈكلەش مەغلۇپ بولدى.")
        }
    } finally {
        // Loading is cleared even after cancellation or a stale result.
        loading.value = false
    }
}
