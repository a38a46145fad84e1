/*
 * Fixed geometry for a tab outline on a 42-tall canvas, whose slanted edge is a literal polyline
 * running x 12.5→38 as y runs 0→42.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.ui.geometry.Offset

private object TitleTab {
    /**
     * Equals the first edge point's x; the points are literals, so edit both together.
     */
    const val EDGE_TOP = 12.5f
    const val EDGE_BOTTOM = 38f
    /** 画布高度。 */
    const val HEIGHT = 42f
    const val RISE = 5f
    const val BAND = 22f
    /** 边缘折线点：x 从 EDGE_TOP 到 EDGE_BOTTOM，y 从 0 到 HEIGHT。 */
    val edgePoints: List<Offset> = listOf(
        Offset(12.5f, 0f),
        Offset(15.4f, 4.6f),
        Offset(18.0f, 8.75f),
        Offset(20.4f, 12.9f),
        Offset(23.75f, 21.25f),
        Offset(27.0f, 29.6f),
        Offset(29.6f, 35.4f),
        Offset(32.9f, 39.6f),
        Offset(36.3f, 41.7f),
        Offset(38.0f, 42.0f))
}
