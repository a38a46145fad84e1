/*
 * Turns a per-movie content-type function into an index-based one by reading items at that index.
 */
package cn.ixvalia.nikap.ui.agent

import cn.ixvalia.nikap.core.Movie

internal class AgentMoviePickerContentTypeAt(private val contentType: (Movie) -> Any?,
                                             private val items: List<Movie>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
