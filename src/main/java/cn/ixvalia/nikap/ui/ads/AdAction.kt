/*
 * Names the outcomes of an ad tap: nothing, a URL, a movie, or membership.
 */
package cn.ixvalia.nikap.ui.ads

import cn.ixvalia.nikap.core.Movie

sealed interface AdAction {
	data object None : AdAction
	data class Url(val url: String) : AdAction
	data class OpenMovie(val movie: Movie) : AdAction
	data object Membership : AdAction
}
