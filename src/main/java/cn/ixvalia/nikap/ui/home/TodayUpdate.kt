package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

/**
 * Pairing of a movie with its summary text.
 */
internal data class TodayUpdate(val movie: Movie, val summary: String)
