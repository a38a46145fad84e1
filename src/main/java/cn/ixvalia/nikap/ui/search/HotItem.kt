package cn.ixvalia.nikap.ui.search

import cn.ixvalia.nikap.core.Movie

/** A ranked hot-movie row: the [Movie], a detail label and the formatted heat string. */
internal data class HotItem(val movie: Movie, val detail: String, val heat: String)
