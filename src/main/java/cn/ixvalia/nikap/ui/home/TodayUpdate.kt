package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

/**
 * File-private pairing of a movie with its summary text.
 */
private data class TodayUpdate(val movie: Movie, val summary: String)
