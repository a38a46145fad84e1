/*
 * Joins the room coded in codeState and opens the room's movie when it differs; failures other
 * than cancellation become WatchParty.notice.
 */
package cn.ixvalia.nikap.ui.party

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import java.util.concurrent.CancellationException

internal suspend fun joinRoomAndOpen(movie: Movie, codeState: MutableState<String>) {
    try {
        WatchParty.join(codeState.value)
        val joined = WatchParty.room
        if (joined != null && joined.movieId != movie.id) {
            // Only the room's movie id is known here, so the other fields stay blank.
            Nav.openMovie(Movie(joined.movieId, "", "", "", "", false, null))
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate; other failures become a notice.
        throw e
    } catch (e: Exception) {
        WatchParty.notice = e.message ?: tr("مەغلۇپ بولدى، قايتا سىناڭ.")
    }
}
