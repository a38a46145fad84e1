/*
 * Defines two 24 by 24 crown icons, each built once on first access through lazy. CrownOutline
 * draws the outline, a cross line and three rings as black strokes. CrownFilled fills a
 * silhouette, a rounded base and three beads in black.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** 「我的」页自绘图标。 */
object MeIcons {
    /** 会员徽标一：轮廓皇冠（描边）。 */
    val CrownOutline: ImageVector by lazy {
        ImageVector.Builder(
            name = "CrownOutline",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).addPath(
            pathData = PathBuilder().apply {
                // 三尖皇冠轮廓
                moveTo(3.4f, 9.2f); lineTo(7.7f, 13.2f); lineTo(12f, 7.4f); lineTo(16.3f, 13.2f)
                // This runs from the right peak at (20.6, 9.2) down to (19.1, 17.2), then a
                // quadratic curve rounds the corner into the bottom edge at y 18.8.
                lineTo(20.6f, 9.2f); lineTo(19.1f, 17.2f); quadTo(18.8f, 18.8f, 17.2f, 18.8f)
                lineTo(6.8f, 18.8f); quadTo(5.2f, 18.8f, 4.9f, 17.2f); close()
                // This subpath is left open, so it is stroked as a single line across the body at
                // y 15.4.
                moveTo(5.5f, 15.4f); lineTo(18.5f, 15.4f)
            }.nodes,
            stroke = SolidColor(Color.Black), strokeLineWidth = 1.3f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        ).addPath(
            // 三个尖头的小圆点
            pathData = PathBuilder().apply {
                // Each ring is two large-arc halves across a diameter of 2.3, which gives radius
                // 1.15. The first ring is centred at (3.15, 7.6), and with only a stroke it shows
                // as a ring.
                moveTo(4.3f, 7.6f); arcTo(1.15f, 1.15f, 0f, true, true, 2.0f, 7.6f); arcTo(1.15f, 1.15f, 0f, true, true, 4.3f, 7.6f)
                moveTo(13.15f, 5.6f); arcTo(1.15f, 1.15f, 0f, true, true, 10.85f, 5.6f); arcTo(1.15f, 1.15f, 0f, true, true, 13.15f, 5.6f)
                // This ring is centred at (20.85, 7.6), which mirrors the first around the middle
                // ring at x 12.
                moveTo(22.0f, 7.6f); arcTo(1.15f, 1.15f, 0f, true, true, 19.7f, 7.6f); arcTo(1.15f, 1.15f, 0f, true, true, 22.0f, 7.6f)
            }.nodes,
            stroke = SolidColor(Color.Black), strokeLineWidth = 1.3f,
        ).build()
    }

    /** 会员徽标二：实心皇冠（顶端三个珠）。 */
    val CrownFilled: ImageVector by lazy {
        ImageVector.Builder(
            name = "CrownFilled",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).addPath(
            // 带冠顶珠头与底座的剪影
            pathData = PathBuilder().apply {
                // This uses the same three-point shape as the outline, with the lower edge raised
                // to y 17.2.
                moveTo(3.0f, 9.4f); lineTo(7.7f, 13.0f); lineTo(12f, 7.2f); lineTo(16.3f, 13.0f)
                lineTo(21.0f, 9.4f); lineTo(19.4f, 16.4f); quadTo(19.2f, 17.2f, 18.4f, 17.2f)
                lineTo(5.6f, 17.2f); quadTo(4.8f, 17.2f, 4.6f, 16.4f); close()
                // A separate rounded bar from x 4.6 to 19.4 and y 18.6 to 20.7, with corners of
                // 0.8 made by quadratic curves.
                moveTo(5.4f, 18.6f); lineTo(18.6f, 18.6f); quadTo(19.4f, 18.6f, 19.4f, 19.4f)
                lineTo(19.4f, 19.9f); quadTo(19.4f, 20.7f, 18.6f, 20.7f); lineTo(5.4f, 20.7f)
                quadTo(4.6f, 20.7f, 4.6f, 19.9f); lineTo(4.6f, 19.4f); quadTo(4.6f, 18.6f, 5.4f, 18.6f); close()
                // The filled beads have radius 1.6 and are centred at (3, 8.6), (12, 5.6) and (21,
                // 8.6), next to the silhouette's peaks.
                moveTo(4.6f, 8.6f); arcTo(1.6f, 1.6f, 0f, true, true, 1.4f, 8.6f); arcTo(1.6f, 1.6f, 0f, true, true, 4.6f, 8.6f); close()
                moveTo(13.6f, 5.6f); arcTo(1.6f, 1.6f, 0f, true, true, 10.4f, 5.6f); arcTo(1.6f, 1.6f, 0f, true, true, 13.6f, 5.6f); close()
                moveTo(22.6f, 8.6f); arcTo(1.6f, 1.6f, 0f, true, true, 19.4f, 8.6f); arcTo(1.6f, 1.6f, 0f, true, true, 22.6f, 8.6f); close()
            }.nodes,
            pathFillType = PathFillType.NonZero,
            fill = SolidColor(Color.Black),
        ).build()
    }
}
