/*
 * Wraps a movie in a no-argument callback that passes it to openShortDrama.
 */
package cn.ixvalia.nikap.ui.shorts

import cn.ixvalia.nikap.core.Movie

internal class OpenShortDramaAction(
    private val movie: Movie
) : () -> Unit {
    override fun invoke() {
        openShortDrama(movie)
    }
}
