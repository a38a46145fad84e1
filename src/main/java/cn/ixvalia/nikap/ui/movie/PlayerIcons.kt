/*
 * Builds vector icons for the movie player screen with the Compose ImageVector builder, each on a
 * 24×24 viewport painted black. Most icons are `lazy` properties, so each is built on first read
 * and then reused. Speaker icons are built on demand and cached in a map. Three private helpers do
 * the shared work: `build` makes the 24dp builder, `stroke` wraps a single round-capped stroked
 * path, and `roundRectPath` traces rounded rectangles inside any path.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

object PlayerIcons {
    /**
     * Chevron with its point at (7.6, 12), drawn with the heaviest stroke here (3.3) so it stays
     * legible as a back button.
     */
    val BackHeavy: ImageVector by lazy { stroke("BackHeavy", 3.3f) { moveTo(15.5f, 4.2f); lineTo(7.6f, 12f); lineTo(15.5f, 19.8f) } }

    /**
     * Four 6.8-unit squares in a 2×2 layout, with a 3.2-unit gap between them (10.4 to 13.6) on
     * both axes.
     */
    val Grid: ImageVector by lazy {
        stroke("Grid", 1.8f) {
            roundRectPath(3.6f, 3.6f, 10.4f, 10.4f, 2f)
            roundRectPath(13.6f, 3.6f, 20.4f, 10.4f, 2f)
            roundRectPath(3.6f, 13.6f, 10.4f, 20.4f, 2f)
            roundRectPath(13.6f, 13.6f, 20.4f, 20.4f, 2f)
        }
    }

    val Gauge: ImageVector by lazy {
        ImageVector.Builder("Gauge", 24.dp, 24.dp, 24f, 24f)
            .apply {
                path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f) {
                    moveTo(12f, 2.9f)
                    // A ring of radius 9.1, drawn as two relative half-circle arcs. The first goes
                    // from the top (12, 2.9) down 18.2 units to the bottom, and the second comes
                    // back up.
                    arcToRelative(9.1f, 9.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, 18.2f)
                    arcToRelative(9.1f, 9.1f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, -18.2f)
                    close()
                }
                path(fill = SolidColor(Color.Black)) {
                    // Five dots on a radius-6.2 arc around the centre. The y axis points down, so
                    // negative angles put the dots above the centre. For example, -90° gives x =
                    // 12 and y = 12 − 6.2 = 5.8. Each dot is a circle of radius 1.05 traced from
                    // its top point, y − 1.05, by two 2.1-unit half arcs.
                    listOf(-155f, -122f, -90f, -58f, -25f).forEach { degrees ->
                        val radians = Math.toRadians(degrees.toDouble())
                        val x = 12f + (cos(radians).toFloat() * 6.2f)
                        val y = 12f + (sin(radians).toFloat() * 6.2f)
                        moveTo(x, y - 1.05f)
                        arcToRelative(1.05f, 1.05f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, 2.1f)
                        arcToRelative(1.05f, 1.05f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, -2.1f)
                        close()
                    }
                    // Needle that widens from 0.76 units at y 8.7 to 2.3 units at y 15.8. The base
                    // arc has radius 1.15 over a 2.3-unit chord, so it is an exact half circle
                    // that rounds the bottom.
                    moveTo(11.62f, 8.7f)
                    lineTo(12.38f, 8.7f)
                    lineTo(13.15f, 15.8f)
                    arcTo(1.15f, 1.15f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10.85f, 15.8f)
                    close()
                }
            }
            .build()
    }

    val LockOpen: ImageVector by lazy { lock(open = true) }
    val LockClosed: ImageVector by lazy { lock(open = false) }

    /**
     * Draws the two lock variants with one function; `open` changes the body span and the shackle.
     * When closed, the 8.1–15.9 shackle comes down to y 11, inside the body's top at 10.6, so the
     * two shapes join. When open, the body moves left to 3.2–15.6, and the shackle rises from x
     * 12.6 and stops at (20.4, 9.2), above and beside the body. Both shackle arcs have radius 3.9
     * over a 7.8-unit chord, which makes them half circles.
     */
    private fun lock(open: Boolean): ImageVector = ImageVector.Builder(
        if (open) "LockOpen" else "LockClosed", 24.dp, 24.dp, 24f, 24f
    ).apply {
        path(fill = SolidColor(Color.Black)) {
            roundRectPath(if (open) 3.2f else 5f, 10.6f, if (open) 15.6f else 19f, 21f, 2.6f)
        }
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.2f,
            strokeLineCap = StrokeCap.Round
        ) {
            if (open) {
                moveTo(12.6f, 11f); lineTo(12.6f, 7.2f)
                arcTo(3.9f, 3.9f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.4f, 7.2f)
                lineTo(20.4f, 9.2f)
            } else {
                moveTo(8.1f, 11f); lineTo(8.1f, 7.6f)
                arcTo(3.9f, 3.9f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.9f, 7.6f)
                lineTo(15.9f, 11f)
            }
        }
    }.build()

    /**
     * Speaker cache keyed by wave count, or by -1 for muted. The entry's vector name keeps the
     * `waves` value of the first call that created it.
     */
    private val speakers = HashMap<Int, ImageVector>()
    fun speaker(waves: Int, muted: Boolean = false): ImageVector {
        // All muted variants share a single cache entry
        val key = if (muted) -1 else waves
        return speakers.getOrPut(key) { build("Speaker$waves$muted") {
            path(fill = SolidColor(Color.Black)) {
                moveTo(2.6f, 9.2f); quadTo(2.6f, 8.4f, 3.4f, 8.4f); lineTo(6.4f, 8.4f)
                lineTo(10.6f, 4.9f); quadTo(11.6f, 4.2f, 11.6f, 5.4f)
                lineTo(11.6f, 18.6f); quadTo(11.6f, 19.8f, 10.6f, 19.1f)
                lineTo(6.4f, 15.6f); lineTo(3.4f, 15.6f); quadTo(2.6f, 15.6f, 2.6f, 14.8f); close()
            }
            if (muted) path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f, strokeLineCap = StrokeCap.Round) {
                moveTo(14.6f, 9.4f); lineTo(19.8f, 14.6f); moveTo(19.8f, 9.4f); lineTo(14.6f, 14.6f)
            } else path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.45f, strokeLineCap = StrokeCap.Round) {
                // `take(waves)` sets how many arcs are drawn. A value of 3 or more draws all three
                // arcs, and 0 draws none. A negative value makes `take` throw
                // IllegalArgumentException.
                listOf(3.6f, 6.6f, 9.6f).take(waves).forEach { radius ->
                    val radians = Math.toRadians(42.0)
                    val x = 11.6f + cos(radians).toFloat() * radius
                    val dy = sin(radians).toFloat() * radius
                    moveTo(x, 12f - dy); arcTo(radius, radius, 0f, isMoreThanHalf = false, isPositiveArc = true, x, dy + 12f)
                }
            }
        } }
    }

    val Sun: ImageVector by lazy {
        build("Sun") {
            path(fill = SolidColor(Color.Black)) {
                // A solid disc of radius 4.4 centred on (12, 12), drawn as two half arcs from its
                // top point.
                moveTo(12f, 7.6f)
                arcToRelative(4.4f, 4.4f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, 8.8f)
                arcToRelative(4.4f, 4.4f, 0f, isMoreThanHalf = true, isPositiveArc = true, 0f, -8.8f)
                close()
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
                // Eight rays spaced 45° apart, each running from radius 7.4 to 9.6. For example,
                // it = 2 gives 90°, which is a ray from (12, 19.4) to (12, 21.6).
                repeat(8) {
                    val radians = Math.toRadians(it * 45.0)
                    val inner = 7.4f
                    val outer = 9.6f
                    moveTo(12f + cos(radians).toFloat() * inner, 12f + sin(radians).toFloat() * inner)
                    lineTo(12f + cos(radians).toFloat() * outer, 12f + sin(radians).toFloat() * outer)
                }
            }
        }
    }

    val Pip: ImageVector by lazy {
        build("Pip") {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // The window outline stops at (10.5, 18) and (18.4, 9.6), which leaves the
                // lower-right corner open. The filled inset rectangle at 11.6–22 × 11–19.6 sits in
                // that gap. The second group draws a diagonal arrow whose head corner is at (9.8,
                // 10.8).
                moveTo(10.5f, 18f); lineTo(4.6f, 18f); quadTo(2.6f, 18f, 2.6f, 16f); lineTo(2.6f, 5.6f); quadTo(2.6f, 3.6f, 4.6f, 3.6f)
                lineTo(16.4f, 3.6f); quadTo(18.4f, 3.6f, 18.4f, 5.6f); lineTo(18.4f, 9.6f)
                moveTo(5.8f, 6.8f); lineTo(9.6f, 10.6f); moveTo(9.8f, 7.6f); lineTo(9.8f, 10.8f); lineTo(6.6f, 10.8f)
            }
            path(fill = SolidColor(Color.Black)) { roundRectPath(11.6f, 11f, 22f, 19.6f, 2.2f) }
        }
    }

    val Aspect: ImageVector by lazy {
        stroke("Aspect", 1.8f) {
            roundRectPath(2.6f, 4.6f, 21.4f, 19.4f, 2.6f)
            // An open line drawn over the frame: it crosses at y 9.8, turns down at x 16.9 through
            // a rounded corner, and a second line at x 11.6 splits the lower area.
            moveTo(2.6f, 9.8f); lineTo(15f, 9.8f); quadTo(16.9f, 9.8f, 16.9f, 11.7f)
            lineTo(16.9f, 19.4f); moveTo(11.6f, 9.8f); lineTo(11.6f, 19.4f)
        }
    }

    val AspectFill: ImageVector by lazy {
        build("AspectFill") {
            // A stroked outer frame and a separately filled inner rectangle. They are two paths
            // because one is stroked and the other filled.
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f) { roundRectPath(2.8f, 4.4f, 21.2f, 19.6f, 2.6f) }
            path(fill = SolidColor(Color.Black)) { roundRectPath(6f, 7.6f, 18f, 16.4f, 1.2f) }
        }
    }

    val Share: ImageVector by lazy {
        stroke("Share", 1.8f) {
            // Arrow shaft and head. The box below it starts at x 8.6 and ends at x 15.4, leaving a
            // gap at the top for the shaft.
            moveTo(12f, 14.2f); lineTo(12f, 2.8f)
            moveTo(8.2f, 6.4f); lineTo(12f, 2.6f); lineTo(15.8f, 6.4f)
            moveTo(8.6f, 9.6f); lineTo(6.8f, 9.6f); quadTo(4.8f, 9.6f, 4.8f, 11.6f)
            lineTo(4.8f, 19.4f); quadTo(4.8f, 21.4f, 6.8f, 21.4f); lineTo(17.2f, 21.4f)
            quadTo(19.2f, 21.4f, 19.2f, 19.4f); lineTo(19.2f, 11.6f); quadTo(19.2f, 9.6f, 17.2f, 9.6f)
            lineTo(15.4f, 9.6f)
        }
    }

    val Play: ImageVector by lazy {
        build("Play") { path(fill = SolidColor(Color.Black)) {
            // Triangle whose three corners are rounded with quadratic curves instead of sharp
            // joins.
            moveTo(6.4f, 4.6f); quadTo(6.4f, 2.9f, 7.9f, 3.8f); lineTo(20f, 11f); quadTo(21.3f, 12f, 20f, 13f)
            lineTo(7.9f, 20.2f); quadTo(6.4f, 21.1f, 6.4f, 19.4f); close()
        } }
    }

    val Pause: ImageVector by lazy {
        build("Pause") { path(fill = SolidColor(Color.Black)) {
            roundRectPath(5.2f, 3.4f, 9.8f, 20.6f, 1.6f); roundRectPath(14.2f, 3.4f, 18.8f, 20.6f, 1.6f)
        } }
    }

    val NextEpisode: ImageVector by lazy {
        build("NextEpisode") { path(fill = SolidColor(Color.Black)) {
            // Rounded triangle and end bar in one fill path. The bar's left edge, x 17.4, is past
            // the triangle's tip at x 16.9, so the two shapes do not overlap.
            moveTo(3.2f, 5.6f); quadTo(3.2f, 4f, 4.6f, 4.9f); lineTo(15.6f, 11f); quadTo(16.9f, 12f, 15.6f, 13f)
            lineTo(4.6f, 19.1f); quadTo(3.2f, 20f, 3.2f, 18.4f); close()
            roundRectPath(17.4f, 4.2f, 20.8f, 19.8f, 1.4f)
        } }
    }

    val Headphones: ImageVector by lazy {
        build("Headphones") {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f, strokeLineCap = StrokeCap.Round) {
                // Headband arc of radius 8.4 over a 16.8-unit chord (3.6 to 20.4), which makes it
                // a half circle. The filled ear cups below cover its two ends.
                moveTo(3.6f, 16f); lineTo(3.6f, 12.4f); arcTo(8.4f, 8.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.4f, 12.4f); lineTo(20.4f, 16f)
            }
            path(fill = SolidColor(Color.Black)) { roundRectPath(2.6f, 13.2f, 8f, 21f, 2f); roundRectPath(16f, 13.2f, 21.4f, 21f, 2f) }
        }
    }

    val CameraViewfinder: ImageVector by lazy {
        build("CameraViewfinder") {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Four separate corner brackets, each a 2.6-unit leg, a quadratic corner, and
                // another 2.6-unit leg.
                moveTo(2.8f, 7.6f); lineTo(2.8f, 5f); quadTo(2.8f, 2.8f, 5f, 2.8f); lineTo(7.6f, 2.8f)
                moveTo(16.4f, 2.8f); lineTo(19f, 2.8f); quadTo(21.2f, 2.8f, 21.2f, 5f); lineTo(21.2f, 7.6f)
                moveTo(21.2f, 16.4f); lineTo(21.2f, 19f); quadTo(21.2f, 21.2f, 19f, 21.2f); lineTo(16.4f, 21.2f)
                moveTo(7.6f, 21.2f); lineTo(5f, 21.2f); quadTo(2.8f, 21.2f, 2.8f, 19f); lineTo(2.8f, 16.4f)
            }
            // EvenOdd makes the lens circle (radius 2.4, centre (12, 12.6)) a hole, because it
            // lies inside the camera-body outline.
            path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
                moveTo(9.6f, 7.4f); lineTo(14.4f, 7.4f); lineTo(15.2f, 8.6f); lineTo(16f, 8.6f); quadTo(17.6f, 8.6f, 17.6f, 10.2f)
                lineTo(17.6f, 15f); quadTo(17.6f, 16.6f, 16f, 16.6f); lineTo(8f, 16.6f); quadTo(6.4f, 16.6f, 6.4f, 15f)
                lineTo(6.4f, 10.2f); quadTo(6.4f, 8.6f, 8f, 8.6f); lineTo(8.8f, 8.6f); close()
                moveTo(12f, 10.2f); arcToRelative(2.4f, 2.4f, 0f, isMoreThanHalf = true, isPositiveArc = false, 0f, 4.8f)
                arcToRelative(2.4f, 2.4f, 0f, isMoreThanHalf = true, isPositiveArc = false, 0f, -4.8f); close()
            }
        }
    }

    /**
     * Traces a rounded rectangle clockwise from the top edge. Each corner is a quadratic curve
     * whose control point is the true corner. This needs radius ≤ half the width and half the
     * height; otherwise the straight segments run backwards. For example, a Pause bar is 4.6 wide
     * with radius 1.6.
     */
    private fun PathBuilder.roundRectPath(left: Float, top: Float, right: Float, bottom: Float, radius: Float) {
        moveTo(left + radius, top); lineTo(right - radius, top); quadTo(right, top, right, top + radius)
        lineTo(right, bottom - radius); quadTo(right, bottom, right - radius, bottom); lineTo(left + radius, bottom)
        quadTo(left, bottom, left, bottom - radius); lineTo(left, top + radius); quadTo(left, top, left + radius, top); close()
    }

    /**
     * The viewport equals the 24dp size, so one path unit draws as one dp.
     */
    private fun build(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(block).build()

    /**
     * Every icon made through this helper is stroke-only, with round caps and round joins.
     */
    private fun stroke(name: String, width: Float, block: PathBuilder.() -> Unit): ImageVector = build(name) {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = block
        )
    }
}
