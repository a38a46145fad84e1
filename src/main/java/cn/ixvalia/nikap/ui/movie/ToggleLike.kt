/*
 * Sends the opposite of the current liked value for the page's movie and sets liked from the
 * server's reply. Failures go to actionError, and likeBusy is reset on every exit.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie

/** Like / unlike, then reflect what the server returns. */
internal suspend fun toggleLike(
    detail: MutableState<Movie>,
    liked: MutableState<Boolean>,
    actionError: MutableState<String?>,
    likeBusy: MutableState<Boolean>,
) {
    try {
        val wanted = !liked.value
        val j = JsonValue.obj(
            Account.request(
                "member/like/toggle",
                mapOf("movie_id" to detail.value.id, "value" to (if (wanted) 1 else 0)),
            ),
        )
        // Liked stays unchanged when the reply has no liked field.
        if (j["liked"] != null) liked.value = JsonValue.bool(j["liked"])
    } catch (e: Exception) {
        actionError.value = e.message
    } finally {
        likeBusy.value = false
    }
}
