package cn.ixvalia.nikap.ui.movie

import cn.ixvalia.nikap.core.Movie

/** Switches the page to season [s] unless [on] is set. */
private class SeasonReplaceAction(
    private val on: Boolean,
    private val replaceMovie: (Movie) -> Unit,
    private val s: Movie,
) : () -> Unit {
    /**
     * on is fixed at construction, so a changed flag needs a new instance.
     */
    override fun invoke() {
        if (!on) replaceMovie(s)
    }
}
