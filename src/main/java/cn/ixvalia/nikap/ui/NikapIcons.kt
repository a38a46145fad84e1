/*
 * Supplies a set of icons as Compose ImageVectors that callers read as properties of one object.
 * About half simply return a rounded or auto-mirrored Material icon on each read. The rest are
 * drawn from path commands in a 24×24 viewport and are built once by lazy on their first read.
 * Most drawn icons go through the two private builders at the end: stroke for round-capped line
 * art, and fill for solid shapes, where EvenOdd turns nested closed subpaths into holes.
 * textBubbleFill builds its vector inline instead, and every drawn path uses a black brush.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.CurrencyYen
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * 仿 SF Symbols 造型、用 ImageVector 重绘的图标集。
 *
 * - 线性 chevron / 箭头 / 取景框 等：圆头圆角的细线笔触；
 * - 实心图标（火焰/皇冠/气泡等）：实心构图，需要镂空处用 EvenOdd；
 * - 与系统同名一致的 person/photo/gear 等，直接复用 Material 原生图标。
 */
object NikapIcons {

    // ── 导航 / 同名图形（直接复用 Material 原生）──
    val personFill: ImageVector get() = Icons.Rounded.Person
    /**
     * Each of these is a getter, not a stored value, so every read goes straight to the Material
     * icon; replacing one with a drawn icon only needs a by lazy body in its place.
     */
    val personCropCircleFill: ImageVector get() = Icons.Rounded.AccountCircle
    val heartFill: ImageVector get() = Icons.Rounded.Favorite
    val starFill: ImageVector get() = Icons.Rounded.Star
    val photo: ImageVector get() = Icons.Rounded.Image
    val photoBadgePlus: ImageVector get() = Icons.Rounded.AddPhotoAlternate
    /**
     * The AutoMirrored variants, here and further down, flip in right-to-left layouts; the Rounded
     * ones do not.
     */
    val paperplaneFill: ImageVector get() = Icons.AutoMirrored.Rounded.Send
    val bubbleLeftFill: ImageVector get() = Icons.Rounded.ChatBubble
    val checkmarkCircleFill: ImageVector get() = Icons.Rounded.CheckCircle
    val xmarkCircleFill: ImageVector get() = Icons.Rounded.Cancel
    val lockFill: ImageVector get() = Icons.Rounded.Lock
    val giftFill: ImageVector get() = Icons.Rounded.CardGiftcard
    val gearshapeFill: ImageVector get() = Icons.Rounded.Settings
    val clockFill: ImageVector get() = Icons.Rounded.Schedule
    val clockArrowCirclepath: ImageVector get() = Icons.Rounded.History
    val cameraFill: ImageVector get() = Icons.Rounded.PhotoCamera
    val trash: ImageVector get() = Icons.Rounded.DeleteOutline
    val squareAndArrowUp: ImageVector get() = Icons.Rounded.IosShare
    val qrcode: ImageVector get() = Icons.Rounded.QrCode2
    val yensign: ImageVector get() = Icons.Rounded.CurrencyYen
    val bookmarkFill: ImageVector get() = Icons.Rounded.Bookmark
    val wifiExclamationmark: ImageVector get() = Icons.Rounded.WifiOff
    val film: ImageVector get() = Icons.Rounded.Movie
    val creditcard: ImageVector get() = Icons.Rounded.CreditCard
    val iphone: ImageVector get() = Icons.Rounded.PhoneIphone
    val deleteLeft: ImageVector get() = Icons.AutoMirrored.Rounded.Backspace
    val rectanglePortraitAndArrowRight: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val listBulletRectangle: ImageVector get() = Icons.AutoMirrored.Rounded.ListAlt

    // ── 重绘图标（按需懒加载构建）──

    val chevronLeft: ImageVector by lazy {
        // The by lazy delegate builds each drawn icon on its first read and returns that same
        // instance afterwards, synchronized by Kotlin's default lazy mode. The apex is at x = 7.5
        // and the arms end at x = 15, so the shape is 7.5 units wide and 15 tall.
        stroke("ChevronLeft", 2.6f) { moveTo(15f, 4.5f); lineTo(7.5f, 12f); lineTo(15f, 19.5f) }
    }
    val chevronRight: ImageVector by lazy {
        stroke("ChevronRight", 2.6f) { moveTo(9f, 4.5f); lineTo(16.5f, 12f); lineTo(9f, 19.5f) }
    }
    /** 方向感知的前进箭头（RTL 下自动镜像，指向 7.5 一侧） */
    val chevronForward: ImageVector by lazy {
        // Same path as chevronRight, with its apex at x = 16.5 pointing right in left-to-right
        // layouts. autoMirror maps x to 24 − x in right-to-left layouts, which moves the apex to
        // 7.5.
        stroke("ChevronForward", 2.6f, autoMirror = true) { moveTo(9f, 4.5f); lineTo(16.5f, 12f); lineTo(9f, 19.5f) }
    }
    /** 方向感知的后退箭头（RTL 下自动镜像，指向 16.5 一侧） */
    val chevronBackward: ImageVector by lazy {
        // Mirror of chevronForward: the apex is at 7.5 in left-to-right layouts and becomes 24 −
        // 7.5 = 16.5 in right-to-left.
        stroke("ChevronBackward", 2.6f, autoMirror = true) { moveTo(15f, 4.5f); lineTo(7.5f, 12f); lineTo(15f, 19.5f) }
    }
    val chevronUp: ImageVector by lazy {
        // The apex is at (12, 8) with arms down to y = 15.5. chevronDown keeps the same 7.5-unit
        // height, running from 8.5 to 16.
        stroke("ChevronUp", 2.6f) { moveTo(4.5f, 15.5f); lineTo(12f, 8f); lineTo(19.5f, 15.5f) }
    }
    val chevronDown: ImageVector by lazy {
        stroke("ChevronDown", 2.6f) { moveTo(4.5f, 8.5f); lineTo(12f, 16f); lineTo(19.5f, 8.5f) }
    }

    /** 托盘：圆角盒 + 中央下凹的入料口 */
    val tray: ImageVector by lazy {
        // The outer contour is closed, but the second subpath is left open, so only the inner
        // divider is drawn and the bottom compartment is not traced twice.
        stroke("Tray", 1.7f) {
            // 托盘外廓
            moveTo(6.2f, 6f); lineTo(17.8f, 6f); quadTo(18.9f, 6f, 19.3f, 7f); lineTo(21.5f, 12.6f)
            lineTo(21.5f, 17f); quadTo(21.5f, 19f, 19.5f, 19f); lineTo(4.5f, 19f)
            quadTo(2.5f, 19f, 2.5f, 17f); lineTo(2.5f, 12.6f); lineTo(4.7f, 7f)
            quadTo(5.1f, 6f, 6.2f, 6f); close()
            // 内部隔线，中央向下凹出入料口
            moveTo(2.5f, 12.6f); lineTo(7.6f, 12.6f); quadTo(8.4f, 12.6f, 8.6f, 13.4f)
            // The divider runs at y = 12.6 from edge to edge and dips to y = 15.6 between x = 8.6
            // and 15.4, which forms the central notch.
            quadTo(9.2f, 15.6f, 12f, 15.6f); quadTo(14.8f, 15.6f, 15.4f, 13.4f)
            quadTo(15.6f, 12.6f, 16.4f, 12.6f); lineTo(21.5f, 12.6f)
        }
    }

    /**
     * SF text.bubble.fill：填充气泡，文字笔划处用 EvenOdd 镂空。
     */
    val textBubbleFill: ImageVector by lazy {
        // Built inline rather than through fill(), with every addPath argument passed explicitly.
        // stroke = null means only the fill is painted.
        val b = ImageVector.Builder("TextBubbleFill", 24.dp, 24.dp, 24f, 24f)
        val brush = androidx.compose.ui.graphics.SolidColor(Color.Black)
        // 外轮廓（顺时针）
        b.addPath(
            pathData = androidx.compose.ui.graphics.vector.PathBuilder().apply {
                moveTo(6f, 3.5f); lineTo(18f, 3.5f); quadTo(21.5f, 3.5f, 21.5f, 7f)
                lineTo(21.5f, 13.5f); quadTo(21.5f, 17f, 18f, 17f); lineTo(16.6f, 17f)
                // The tail leaves the bottom edge at x = 16.6, reaches its tip near (17.6, 20.6)
                // and rejoins the edge at x = 12.4.
                lineTo(17.6f, 20.6f); quadTo(17.8f, 21.4f, 17.1f, 21f); lineTo(12.4f, 17f)
                lineTo(6f, 17f); quadTo(2.5f, 17f, 2.5f, 13.5f); lineTo(2.5f, 7f)
                quadTo(2.5f, 3.5f, 6f, 3.5f); close()
                // 两条文字笔划（EvenOdd 下镂空）
                moveTo(7.6f, 8.3f); lineTo(16.4f, 8.3f); quadTo(17.2f, 8.3f, 17.2f, 9.1f)
                quadTo(17.2f, 9.9f, 16.4f, 9.9f); lineTo(7.6f, 9.9f); quadTo(6.8f, 9.9f, 6.8f, 9.1f)
                quadTo(6.8f, 8.3f, 7.6f, 8.3f); close()
                moveTo(9.4f, 11.6f); lineTo(14.6f, 11.6f); quadTo(15.4f, 11.6f, 15.4f, 12.4f)
                quadTo(15.4f, 13.2f, 14.6f, 13.2f); lineTo(9.4f, 13.2f); quadTo(8.6f, 13.2f, 8.6f, 12.4f)
                quadTo(8.6f, 11.6f, 9.4f, 11.6f); close()
            }.nodes,
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = androidx.compose.ui.graphics.vector.DefaultStrokeLineCap,
            strokeLineJoin = androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
            pathFillType = androidx.compose.ui.graphics.PathFillType.EvenOdd,
            fill = brush,
        )
        // The built vector is what the lazy delegate caches for later reads.
        b.build()
    }
    val xmark: ImageVector by lazy {
        // The second moveTo starts a separate subpath, so the two diagonals cross without a join
        // between them.
        stroke("Xmark", 2.4f) { moveTo(5.5f, 5.5f); lineTo(18.5f, 18.5f); moveTo(18.5f, 5.5f); lineTo(5.5f, 18.5f) }
    }
    val checkmark: ImageVector by lazy {
        stroke("Checkmark", 2.6f) { moveTo(4.5f, 12.5f); lineTo(9.5f, 17.5f); lineTo(19.5f, 6.5f) }
    }
    val plus: ImageVector by lazy {
        stroke("Plus", 2.4f) { moveTo(12f, 4.5f); lineTo(12f, 19.5f); moveTo(4.5f, 12f); lineTo(19.5f, 12f) }
    }
    val arrowUp: ImageVector by lazy {
        // The shaft runs from y = 20 up to the tip at 4.5. The head is a separate subpath whose
        // two arms meet the shaft at that tip.
        stroke("ArrowUp", 2.4f) { moveTo(12f, 20f); lineTo(12f, 4.5f); moveTo(5.5f, 11f); lineTo(12f, 4.5f); lineTo(18.5f, 11f) }
    }
    /** 方向感知的右箭头（RTL 下自动镜像为左） */
    val arrowForward: ImageVector by lazy {
        // The tip is at x = 19.5; autoMirror places it at 24 − 19.5 = 4.5 in right-to-left
        // layouts.
        stroke("ArrowForward", 2.4f, autoMirror = true) {
            moveTo(4f, 12f); lineTo(19.5f, 12f); moveTo(13f, 5.5f); lineTo(19.5f, 12f); lineTo(13f, 18.5f)
        }
    }
    /** 放大镜（regular） */
    val magnifyingglass: ImageVector by lazy {
        stroke("Magnifyingglass", 2.2f) {
            // A single arc whose end equals its start draws nothing, so the lens is made of two
            // half arcs, one down 14 units and one back up. Together they form a circle of radius
            // 7 centred at (10.5, 10.5). The handle starts at (15.6, 15.6), which is 5.1·√2 ≈ 7.2
            // from the centre, just outside the rim.
            moveTo(10.5f, 3.5f); arcToRelative(7f, 7f, 0f, true, true, 0f, 14f); arcToRelative(7f, 7f, 0f, true, true, 0f, -14f); close()
            moveTo(15.6f, 15.6f); lineTo(20.5f, 20.5f)
        }
    }
    /** 四角取景框（= SF viewfinder） */
    val viewfinder: ImageVector by lazy {
        stroke("Viewfinder", 2.0f) {
            // There are four open corner brackets. Each arm runs 3 units straight and then turns
            // through a 2-unit quadratic corner, which leaves the span 8.5–15.5 empty on every
            // side.
            moveTo(3.5f, 8.5f); lineTo(3.5f, 5.5f); quadTo(3.5f, 3.5f, 5.5f, 3.5f); lineTo(8.5f, 3.5f)
            moveTo(15.5f, 3.5f); lineTo(18.5f, 3.5f); quadTo(20.5f, 3.5f, 20.5f, 5.5f); lineTo(20.5f, 8.5f)
            moveTo(20.5f, 15.5f); lineTo(20.5f, 18.5f); quadTo(20.5f, 20.5f, 18.5f, 20.5f); lineTo(15.5f, 20.5f)
            moveTo(8.5f, 20.5f); lineTo(5.5f, 20.5f); quadTo(3.5f, 20.5f, 3.5f, 18.5f); lineTo(3.5f, 15.5f)
        }
    }
    /** 三道递减筛选线（= SF line.3.horizontal.decrease：首长末短） */
    val filterLines: ImageVector by lazy {
        // The lines are 16, 10 and 4 units long, each centred on x = 12 and spaced 5 units apart.
        stroke("FilterLines", 2.2f) { moveTo(4f, 7f); lineTo(20f, 7f); moveTo(7f, 12f); lineTo(17f, 12f); moveTo(10f, 17f); lineTo(14f, 17f) }
    }
    /** 左对齐四线（= SF text.alignleft） */
    val textAlignLeft: ImageVector by lazy {
        stroke("TextAlignLeft", 2.2f) {
            // Every line starts at x = 4. Full 16-unit lines alternate with 10-unit lines, spaced
            // 4 units apart.
            moveTo(4f, 6f); lineTo(20f, 6f); moveTo(4f, 10f); lineTo(14f, 10f)
            moveTo(4f, 14f); lineTo(20f, 14f); moveTo(4f, 18f); lineTo(14f, 18f)
        }
    }
    /** 火焰（实心：外焰 + EvenOdd 镂空内焰），raw path */
    val flame: ImageVector by lazy {
        // EvenOdd hollows the flame: the inner closed subpath lies inside the outer one, so its
        // area is enclosed twice and left empty.
        fill("Flame", PathFillType.EvenOdd) {
            // 外焰：上尖饱满的水滴
            moveTo(12.4f, 1.6f)
            curveTo(12.9f, 4.9f, 15.6f, 7f, 17.5f, 9.4f)
            curveTo(19.1f, 11.4f, 20f, 13.3f, 20f, 15.5f)
            curveTo(20f, 19.8f, 16.5f, 22.6f, 12f, 22.6f)
            curveTo(7.5f, 22.6f, 4f, 19.8f, 4f, 15.5f)
            curveTo(4f, 12.7f, 5.4f, 10.5f, 7.2f, 8.7f)
            curveTo(7.4f, 10.4f, 8.1f, 11.6f, 9.3f, 12.3f)
            curveTo(9.1f, 8.4f, 10.4f, 4.6f, 12.4f, 1.6f)
            close()
            // 内焰（镂空）
            moveTo(12f, 20.5f)
            curveTo(14.3f, 20.5f, 15.9f, 19f, 15.9f, 16.9f)
            curveTo(15.9f, 14.9f, 14.6f, 13.5f, 13.3f, 11.8f)
            curveTo(13f, 13.3f, 12.2f, 14.3f, 11f, 14.7f)
            curveTo(10.9f, 13.9f, 10.6f, 13.3f, 10f, 12.8f)
            curveTo(8.9f, 14.1f, 8.1f, 15.5f, 8.1f, 16.9f)
            curveTo(8.1f, 19f, 9.7f, 20.5f, 12f, 20.5f)
            close()
        }
    }
    /** 播放三角（= SF play.fill） */
    val play: ImageVector by lazy {
        // A single closed subpath under the default NonZero rule. The curveTo segments round the
        // two left corners and the right tip near x = 20.
        fill("Play") {
            moveTo(7.2f, 4.6f)
            curveTo(7.2f, 3.6f, 8.3f, 3f, 9.2f, 3.5f)
            lineTo(19.6f, 10.2f)
            curveTo(20.4f, 10.7f, 20.4f, 11.9f, 19.6f, 12.4f)
            lineTo(9.2f, 19.1f)
            curveTo(8.3f, 19.6f, 7.2f, 19f, 7.2f, 18f)
            close()
        }
    }
    /** 播放圆（= SF play.circle.fill，三角处镂空） */
    val playCircleFill: ImageVector by lazy {
        fill("PlayCircleFill", PathFillType.EvenOdd) {
            // A circle of radius 10 centred at (12, 12), drawn as two half arcs. The triangle
            // inside it spans x 10–16.2 and y 8.2–15.8, and EvenOdd makes it a hole.
            moveTo(12f, 2f); arcToRelative(10f, 10f, 0f, true, true, 0f, 20f); arcToRelative(10f, 10f, 0f, true, true, 0f, -20f); close()
            moveTo(10f, 8.2f); lineTo(16.2f, 12f); lineTo(10f, 15.8f); close()
        }
    }
    /** 皇冠（= SF crown.fill），raw path */
    val crown: ImageVector by lazy {
        fill("Crown") {
            // The body and the base are separate closed subpaths with a gap from y = 17.2 to 18.6
            // between them. Because they do not overlap, the default NonZero fill paints both.
            moveTo(3.2f, 7.6f); lineTo(7.6f, 11.2f); lineTo(12f, 4.6f); lineTo(16.4f, 11.2f); lineTo(20.8f, 7.6f)
            lineTo(19f, 17.2f); lineTo(5f, 17.2f); close()
            moveTo(5.2f, 18.6f); lineTo(18.8f, 18.6f); lineTo(18.8f, 20.4f); lineTo(5.2f, 20.4f); close()
        }
    }
    /** SF ellipsis：等距三小圆 */
    val ellipsis: ImageVector by lazy {
        // Draws circles of radius 1.8 centred at x = 5, 12 and 19, which are 7 units apart, on y =
        // 12. Each circle starts at its left edge, cx − 1.8, and is closed by two half arcs
        // spanning 3.6 units.
        fill("Ellipsis") { for (cx in listOf(5f, 12f, 19f)) { moveTo(cx - 1.8f, 12f); arcToRelative(1.8f, 1.8f, 0f, true, true, 3.6f, 0f); arcToRelative(1.8f, 1.8f, 0f, true, true, -3.6f, 0f); close() } }
    }
}

// ── 内部 path 构造器 ──
// 24×24 视口，黑色画笔；stroke 为圆头圆角线描，fill 为实心填充。

private typealias PathBlock = PathBuilder.() -> Unit

/**
 * Builds one black, outline-only icon in the 24×24 viewport. strokeWidth is in viewport units, so at the 24
 * dp default size 1 unit equals 1 dp.
 */
private fun stroke(
    name: String,
    strokeWidth: Float,
    autoMirror: Boolean = false,
    block: PathBlock,
): ImageVector {
    // autoMirror is passed through, so only the icons that request it flip in right-to-left
    // layouts.
    val b = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = autoMirror,
    )
    val brush = androidx.compose.ui.graphics.SolidColor(Color.Black)
    // No fill brush is given, so the NonZero fill type has no visible effect and closed subpaths
    // such as the magnifying-glass circle stay hollow. Because the joins are round, the miter
    // limit of 4 never applies.
    b.addPath(
        pathData = PathBuilder().apply(block).nodes,
        fillAlpha = 1f,
        stroke = brush,
        strokeAlpha = 1f,
        strokeLineWidth = strokeWidth,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
        pathFillType = PathFillType.NonZero,
    )
    return b.build()
}

/**
 * Builds one solid black icon in the same 24×24 viewport as stroke, with no outline. type selects
 * NonZero or EvenOdd, and EvenOdd is what turns nested closed subpaths into holes.
 */
private fun fill(
    name: String,
    type: PathFillType = PathFillType.NonZero,
    block: PathBlock,
): ImageVector {
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    val brush = androidx.compose.ui.graphics.SolidColor(Color.Black)
    // Only the path nodes, fill type and fill brush are set; every other addPath parameter keeps
    // its library default. That is why this call is shorter than the explicit one in
    // textBubbleFill.
    b.addPath(PathBuilder().apply(block).nodes, pathFillType = type, fill = brush)
    return b.build()
}
