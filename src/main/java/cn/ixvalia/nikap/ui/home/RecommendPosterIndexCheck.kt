package cn.ixvalia.nikap.ui.home

/** True for any recommend poster index past the first one. */
internal fun recommendPosterIndexValid(i: Int): Boolean = i in 1 until Int.MAX_VALUE
