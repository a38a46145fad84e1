package cn.ixvalia.nikap.ui.party

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import java.util.concurrent.CancellationException

internal suspend fun joinWatchParty(code: String, movie: Movie, ui: WatchPartyUi) {
    // Cancellation is rethrown so a cancelled join ends the coroutine instead of showing a failure
    // notice.
    try { WatchParty.join(code)
        // a room playing another movie opens that movie; otherwise the room is shown here
        val r = WatchParty.room
        // Only the room's movie id is known here.
        if (r != null && r.movieId != movie.id) Nav.openMovie(Movie(r.movieId, "", "", "", "", false, null)) else ui.room = true
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { WatchParty.notice = e.message ?: tr("مەغلۇپ بولدى، قايتا سىناڭ.") } }
