/*
 * Defines the vector icons for the short-video feed overlay, each built lazily on first access as
 * a 24-unit ImageVector. Every icon goes through build, which wraps one ImageVector.Builder in a
 * Scope; Scope's fillPath and strokePath each turn a PathBuilder block into one black path,
 * appended in call order. Shapes are made from raw path commands plus the circle and roundRect
 * helpers, and holes come from EvenOdd filling, where a subpath nested inside another is left
 * unfilled.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * 短视频流叠加层用的图标。
 *
 * 大多是黑色实心填充（镂空部分用 `EvenOdd`），音波、叉和放大镜用圆端点、圆转角的描边。
 * 所有坐标都基于 24×24 视口，着色交给使用处的 tint。
 */
@Suppress("LongParameterList")
object FeedIcons {

    // ---------- 扬声器（两个图标共用的底座） ----------

    private fun PathBuilder.speakerBody() {
        // Traces the outline clockwise from the top-left of the rear box, which spans y 8.8 to
        // 15.2. The cone flares out to y 5.2 and 18.8, and quadratic corners round the tip at x
        // 12.3 and the box's left edge at x 2.4.
        moveTo(3.6f, 8.8f)
        lineTo(6.9f, 8.8f)
        lineTo(10.9f, 5.2f)
        quadTo(12.3f, 4.1f, 12.3f, 5.8f)
        lineTo(12.3f, 18.2f)
        quadTo(12.3f, 19.9f, 10.9f, 18.8f)
        lineTo(6.9f, 15.2f)
        lineTo(3.6f, 15.2f)
        quadTo(2.4f, 15.2f, 2.4f, 14.0f)
        lineTo(2.4f, 10.0f)
        quadTo(2.4f, 8.8f, 3.6f, 8.8f)
        close()
    }

    /** 音量图标 —— 实心扬声器加两道描边音波弧线。 */
    val SpeakerWave: ImageVector by lazy {
        build("SpeakerWave") {
            fillPath { speakerBody() }
            // Each wave's control point sits 1.5 or 3.2 units right of its endpoints at y 12, so
            // the curve bulges half that far. The inner wave peaks at x 15.95.
            strokePath(1.9f) {
                moveTo(15.2f, 9.2f)
                quadTo(16.7f, 12f, 15.2f, 14.8f)
            }
            strokePath(1.9f) {
                moveTo(18.2f, 6.6f)
                quadTo(21.4f, 12f, 18.2f, 17.4f)
            }
        }
    }

    /** 静音图标 —— 同一只扬声器，右侧一个描边的叉。 */
    val SpeakerSlash: ImageVector by lazy {
        build("SpeakerSlash") {
            fillPath { speakerBody() }
            // The two strokes are separate subpaths joined by moveTo. They cover x 15.2–20.6 and y
            // 9.2–14.8, the same span as the inner wave's endpoints.
            strokePath(1.9f) {
                moveTo(15.2f, 9.2f)
                lineTo(20.6f, 14.8f)
                moveTo(20.6f, 9.2f)
                lineTo(15.2f, 14.8f)
            }
        }
    }

    // ---------- 实心徽标 ----------

    /** 暂停徽标 —— 实心圆里镂空两根圆角竖条。 */
    val PauseCircleFill: ImageVector by lazy {
        build("PauseCircleFill") {
            // The circle and roundRect both trace clockwise, so NonZero would fill the bars solid.
            // EvenOdd counts two crossings inside them and leaves them empty.
            fillPath(PathFillType.EvenOdd) {
                circle(12f, 12f, 11f)
                // Each bar is 2.5 wide and 8.8 tall, with a 2.2 gap between them, and the pair is
                // centred on x 12.
                roundRect(8.4f, 7.6f, 10.9f, 16.4f, 0.7f)
                roundRect(13.1f, 7.6f, 15.6f, 16.4f, 0.7f)
            }
        }
    }

    /** 播放徽标 —— 实心圆里镂空一只圆角三角。 */
    val PlayCircleFill: ImageVector by lazy {
        build("PlayCircleFill") {
            fillPath(PathFillType.EvenOdd) {
                circle(12f, 12f, 11f)
                // The triangle's flat left edge is at x 9.6. Its rounded tip reaches about x 16.8
                // at y 12.
                moveTo(9.6f, 8.2f)
                quadTo(9.6f, 7.2f, 10.5f, 7.7f)
                lineTo(16.4f, 11.2f)
                quadTo(17.2f, 12f, 16.4f, 12.8f)
                lineTo(10.5f, 16.3f)
                quadTo(9.6f, 16.8f, 9.6f, 15.8f)
                close()
            }
        }
    }

    // ---------- 其他图标 ----------

    /**
     * 评论气泡 —— 椭圆气泡里镂空三个点（`EvenOdd`），
     * 左下角另用一个默认填充规则的实心三角做尾巴。
     */
    val BubbleDots: ImageVector by lazy {
        build("BubbleDots") {
            // Four cubic quarter-curves form an ellipse centred at (12, 11.1), 10.6 wide and 7.7
            // tall on each half. The dots share its centre line and sit 4.6 apart.
            fillPath(PathFillType.EvenOdd) {
                moveTo(12f, 3.4f)
                curveTo(18.1f, 3.4f, 22.6f, 6.8f, 22.6f, 11.1f)
                curveTo(22.6f, 15.4f, 18.1f, 18.8f, 12f, 18.8f)
                curveTo(5.9f, 18.8f, 1.4f, 15.4f, 1.4f, 11.1f)
                curveTo(1.4f, 6.8f, 5.9f, 3.4f, 12f, 3.4f)
                close()
                for (cx in listOf(7.4f, 12f, 16.6f)) circle(cx, 11.1f, 1.5f)
            }
            // The tail starts inside the ellipse but is a separate path, so the overlap stays
            // solid instead of being cancelled by EvenOdd.
            fillPath {
                moveTo(4.2f, 15.4f)
                lineTo(3.1f, 20.6f)
                quadTo(3.0f, 21.4f, 3.7f, 21.1f)
                lineTo(9.4f, 18.2f)
                close()
            }
        }
    }

    /** 分享 —— 指向右侧的实心箭头，尾部向左下弯曲。 */
    val ShareArrow: ImageVector by lazy {
        build("ShareArrow") {
            fillPath {
                // The head runs from y 3.4 to a rounded tip near x 22.5. The shaft leaves x 13.2
                // at y 14.1, curves down to the bottom-left and returns up to y 6.7.
                moveTo(13.2f, 3.4f)
                quadTo(13.2f, 2.2f, 14.2f, 2.9f)
                lineTo(22.1f, 9.6f)
                quadTo(22.9f, 10.4f, 22.1f, 11.2f)
                lineTo(14.2f, 17.9f)
                quadTo(13.2f, 18.6f, 13.2f, 17.4f)
                lineTo(13.2f, 14.1f)
                curveTo(8.4f, 14.1f, 5.2f, 15.6f, 3.2f, 19.6f)
                quadTo(2.0f, 21.4f, 1.7f, 19.4f)
                curveTo(1.6f, 12.4f, 5.6f, 7.2f, 13.2f, 6.7f)
                close()
            }
        }
    }

    /** 叠起来的圆角卡片 —— 一张大卡片上方露出两条逐渐变窄的边。 */
    val CardStack: ImageVector by lazy {
        build("CardStack") {
            fillPath {
                // The cards are 18, 14.7 and 12 wide, all centred on x 12, with gaps of about 1
                // between them.
                roundRect(3.0f, 8.3f, 21.0f, 22.5f, 2.6f)
                roundRect(4.65f, 5.85f, 19.35f, 7.25f, 0.7f)
                roundRect(6.0f, 3.5f, 18.0f, 4.85f, 0.65f)
            }
        }
    }

    /** 筛选 —— 实心圆里镂空三根渐窄的横条。 */
    val FilterCircle: ImageVector by lazy {
        build("FilterCircle") {
            fillPath(PathFillType.EvenOdd) {
                // The bars are 10.8, 7.2 and 3.6 wide and 1.8 tall. A radius of 0.9, half the
                // height, makes their ends fully round.
                circle(12f, 12f, 10.5f)
                roundRect(6.6f, 7.6f, 17.4f, 9.4f, 0.9f)
                roundRect(8.4f, 11.1f, 15.6f, 12.9f, 0.9f)
                roundRect(10.2f, 14.6f, 13.8f, 16.4f, 0.9f)
            }
        }
    }

    /** 实心圆角矩形里镂空一只三角。 */
    val PlayRectangle: ImageVector by lazy {
        build("PlayRectangle") {
            fillPath(PathFillType.EvenOdd) {
                roundRect(2f, 4f, 22f, 20f, 3.2f)
                moveTo(9.8f, 8.4f)
                lineTo(15.6f, 12f)
                lineTo(9.8f, 15.6f)
                close()
            }
        }
    }

    /** 加粗描边的放大镜。 */
    val MagnifierBold: ImageVector by lazy {
        build("MagnifierBold") {
            // The ring has radius 6.8 around (10.2, 10.2). The handle starts about 7.2 from the
            // centre, inside the ring's outer edge at 8.3 once the 1.5 half-width is added, so the
            // two strokes join.
            strokePath(3.0f) {
                moveTo(10.2f, 3.4f)
                arcTo(6.8f, 6.8f, 0f, true, true, 10.2f, 17.0f)
                arcTo(6.8f, 6.8f, 0f, true, true, 10.2f, 3.4f)
                close()
                moveTo(15.3f, 15.3f)
                lineTo(20.6f, 20.6f)
            }
        }
    }

    // ---------- 构建基础 ----------

    private fun build(name: String, block: Scope.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .apply { Scope(this).block() }
            .build()

    /**
     * Each call appends one path to the shared builder, so the order of calls inside a build block
     * is the drawing order.
     */
    private class Scope(val builder: ImageVector.Builder) {
        fun fillPath(fillType: PathFillType = PathFillType.NonZero, block: PathBuilder.() -> Unit) {
            builder.addPath(
                pathData = PathBuilder().apply(block).nodes,
                pathFillType = fillType,
                fill = SolidColor(Color.Black),
                stroke = null,
            )
        }

        // No fill is passed, so addPath's default of null applies and open arcs are not filled in.
        fun strokePath(width: Float, block: PathBuilder.() -> Unit) {
            builder.addPath(
                pathData = PathBuilder().apply(block).nodes,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }

    /** 以 (cx,cy) 为心、半径 r 的圆（两段半圆弧）。 */
    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        // An arc from a point back to itself draws nothing, so the circle is made of two 180°
        // halves.
        moveTo(cx - r, cy)
        arcTo(r, r, 0f, true, true, cx + r, cy)
        arcTo(r, r, 0f, true, true, cx - r, cy)
        close()
    }

    /** 圆角矩形，四角用二次曲线近似，圆角半径 radius。 */
    private fun PathBuilder.roundRect(l: Float, t: Float, r: Float, b: Float, radius: Float) {
        // Each corner is a quadratic curve with its control point at the true corner. The radius
        // is not clamped, so it must stay at most half the smaller side; CardStack's 0.7 on a
        // 1.4-tall card meets this exactly.
        moveTo(l + radius, t)
        lineTo(r - radius, t)
        quadTo(r, t, r, t + radius)
        lineTo(r, b - radius)
        quadTo(r, b, r - radius, b)
        lineTo(l + radius, b)
        quadTo(l, b, l, b - radius)
        lineTo(l, t + radius)
        quadTo(l, t, l + radius, t)
        close()
    }
}
