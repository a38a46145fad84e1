package cn.ixvalia.nikap.ui.hot

// Selects the poster at [index].
internal class PosterStripPick(private val onPick: (Int) -> Unit, private val index: Int) : () -> Unit {
    /**
     * Remembered per onPick and index, so it is rebuilt only when either changes.
     */
    override fun invoke() = onPick(index)
}
