/*
 * Maps a list index to the key function's result for the movie at that index.
 */
package cn.ixvalia.nikap.ui.agent

import cn.ixvalia.nikap.core.Movie

internal class AgentMoviePickerKeyAt(private val key: (Movie) -> Any?,
                                     private val items: List<Movie>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
