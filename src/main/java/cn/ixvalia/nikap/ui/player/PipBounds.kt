/*
 * Holds the screen size, the base size in pixels and the maximum zoom as one value.
 */
package cn.ixvalia.nikap.ui.player

internal data class PipBounds(
    val screenW: Float,
    val screenH: Float,
    val baseWPx: Float,
    val baseHPx: Float,
    val maxZoom: Float,
)
