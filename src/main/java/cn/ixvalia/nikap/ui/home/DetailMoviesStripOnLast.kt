package cn.ixvalia.nikap.ui.home

/** 详情页电影横条：调用 onLast（可为 null）。 */
suspend fun detailMoviesStripOnLast(onLast: (() -> Unit)?) {
    // Does nothing when onLast is null; the callback itself never suspends.
    onLast?.invoke()
}
