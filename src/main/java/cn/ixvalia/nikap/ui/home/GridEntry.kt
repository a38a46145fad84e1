package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

// A grid item: either a movie or a collection tile, identified by its key.
internal data class GridEntry(
    val key: String,
    val movie: Movie? = null,
    val collection: MovieCollection? = null,
)
