package cn.ixvalia.nikap.ui.home

/** True for any actor carousel index past the first one. */
internal fun actorCarouselIndexValid(i: Int): Boolean = i in 1 until Int.MAX_VALUE
