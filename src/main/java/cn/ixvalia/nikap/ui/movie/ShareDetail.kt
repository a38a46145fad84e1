package cn.ixvalia.nikap.ui.movie

import android.content.Context
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.Movie

private suspend fun shareDetail(ctx: Context, detail: MutableState<Movie>) {
    // Reads detail when called, so the currently held movie is shared.
    shareMovie(ctx, detail.value)
}
