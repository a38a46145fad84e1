package cn.ixvalia.nikap.ui.party

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import java.util.concurrent.CancellationException

/**
 * Leaves only when a room is passed in, then creates the new room at the playback's episode and
 * position.
 */
internal suspend fun leaveAndCreateRoom(otherRoom: WatchParty.Room?, movie: Movie, playback: ShortPlayback) {
    try {
        if (otherRoom != null) WatchParty.leave()
        WatchParty.create(movie.id, playback.episodeId, playback.position)
    } catch (e: CancellationException) {
        // Cancellation must propagate; other failures become a notice.
        throw e
    } catch (e: Exception) {
        WatchParty.notice = e.message ?: tr("مەغلۇپ بولدى، قايتا سىناڭ.")
    }
}
