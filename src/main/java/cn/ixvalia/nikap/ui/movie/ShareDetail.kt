package cn.ixvalia.nikap.ui.movie

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Movie
import android.content.Intent
import cn.ixvalia.nikap.core.tr

internal suspend fun shareDetail(ctx: Context, detail: MutableState<Movie>) {
    // Reads detail when called, so the currently held movie is shared.
    shareMovie(ctx, detail.value)
}

/** Shares the movie's title and its app link through the system share sheet. */
internal fun shareMovie(ctx: Context, movie: Movie) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "${movie.title}\nnikap://movie?id=${movie.id}")
    // NEW_TASK lets a non-Activity context start the chooser; a failed launch is ignored.
    runCatching { ctx.startActivity(Intent.createChooser(intent, tr("ھەمبەھىرلەش")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
