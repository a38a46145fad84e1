package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

object FloatingPlayback {
    var current by mutableStateOf<ShortPlayback?>(null)
        private set

    var poster by mutableStateOf("")
        private set

    private var movie: Movie? = null

    /**
     * This is an identity match, so null never owns.
     */
    fun owns(playback: ShortPlayback?): Boolean = playback != null && current === playback

    fun handOff(playback: ShortPlayback?, movie: Movie, poster: String = movie.image): Boolean {
        // Hand-off needs pip enabled and a playing, error-free playback that needs no purchase. On
        // false the caller keeps the playback.
        if (playback == null || !AppConfig.show("pip") || !playback.isPlaying ||
            playback.error != null || playback.needsPurchase
        ) {
            return false
        }
        if (current !== null && current !== playback) close()
        // The playing episode is recorded so restore reopens that episode.
        this.movie = movie.copy(resumeEpisodeId = playback.episodeId)
        this.poster = poster
        current = playback
        return true
    }

    /** Yeni bir oynatıcı başlamadan önce: farklı bir yüzen oynatıcı kalmışsa kapatılır;
     *  aynı oynatıcıya geri dönülüyorsa dokunulmaz. */
    fun starting(playback: ShortPlayback?) {
        if (current !== null && current !== playback) close()
    }

    fun close() {
        val playback = current ?: return
        // Cleared before stop, so a re-entrant close returns early.
        current = null
        movie = null
        NowPlaying.detach(playback)
        playback.stop()
    }

    fun restore() {
        val movie = movie ?: return
        // Önce duraklat, sonra kapat ve filmi aç.
        current?.pause()
        close()
        Nav.openMovie(movie)
    }

    fun restoreIfShowing(movieId: String, episodeId: String?): Boolean {
        val playback = current ?: return false
        // A null episodeId matches any episode.
        if (
            playback.movieId == movieId &&
            (episodeId == null || episodeId == playback.episodeId)
        ) {
            restore()
            return true
        }
        return false
    }
}
